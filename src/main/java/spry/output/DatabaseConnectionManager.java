package spry.output;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import spry.util.FileUtils;

/**
 * Holds the one SQLite connection to the database file that the DatabaseLoc preference names.
 * Auto-commit is off, so writers commit themselves, and the journal is WAL so that a scan process
 * can write while another process holds a connection.
 */
public class DatabaseConnectionManager {
    public static final String DB_LOC="DatabaseLoc";
    private static Logger logger=Logger.getLogger("spry.dao");
    private static DatabaseConnectionManager instance;

    private final Preferences prefs=Preferences.userNodeForPackage(DatabaseConnectionManager.class);
    private final List<PreferenceChangeListener> listeners=new CopyOnWriteArrayList<>();
    /**
     * Volatile because getCurrentConnection is not synchronized, and the preference event thread
     * replaces the connection.
     */
    private volatile Connection conn;

    /**
     * Null when the database cannot be opened.
     */
    public static synchronized DatabaseConnectionManager getInstance() {
        // A failed open leaves instance null, so the next call tries to open the database again.
        if (instance==null) {
            try {
                instance=new DatabaseConnectionManager();
            } catch (SQLException se) {
                logger.warning("cannot open database: "+se.getMessage());
            }
        }
        return instance;
    }

    private DatabaseConnectionManager() throws SQLException {
        connect();
        // Preference events arrive on their own thread: the new connection is made before the
        // listeners hear of the change, so they can use it at once.
        prefs.addPreferenceChangeListener(evt -> {
            // Events for other keys go straight to the listeners. A failed reconnect keeps the
            // event from them, and the old connection stays open.
            if (DB_LOC.equals(evt.getKey())) {
                try {
                    connect();
                } catch (SQLException se) {
                    logger.warning("cannot open database "+getLocationValue()+": "+se.getMessage());
                    return;
                }
            }
            listeners.forEach(l -> l.preferenceChange(evt));
        });
    }

    private synchronized void connect() throws SQLException {
        Connection newConn=DriverManager.getConnection("jdbc:sqlite:"+getLocationValue());
        try (Statement s=newConn.createStatement()) {
            s.execute("pragma journal_mode=wal");
        }
        newConn.setAutoCommit(false);
        // Commits and closes the old connection, so work still pending on it is kept.
        close();
        conn=newConn;
    }

    public Connection getCurrentConnection() {
        return conn;
    }

    public String getLocationValue() {
        // Without the preference the database is quickload.db in the application directory.
        return prefs.get(DB_LOC,new File(FileUtils.getAppDir(),"quickload.db").getPath());
    }

    public void addDbChangeListener(PreferenceChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Commits what is pending and closes the connection.
     */
    public synchronized void close() {
        if (conn==null) {
            return;
        }
        try {
            // Auto-commit is off, so pending writes are committed here before the close.
            conn.commit();
            conn.close();
        } catch (SQLException se) {
            logger.warning(se.toString());
        }
    }

    public String getPrimaryKeyLine() {
        return "id integer primary key";
    }

    public String getUniqueConstraint(List<String> cols) {
        // For example, ["lot", "wafer"] gives "unique (lot,wafer)".
        return "unique ("+String.join(",",cols)+")";
    }

    public String getForeignKeyLine(String table, String col, String refTable, String refCol) {
        // For example, (part, lot_id, lot, id) gives "constraint part_lot_id_fk foreign key
        // (lot_id) references lot(id)".
        return "constraint "+table+"_"+col+"_fk foreign key ("+col+") references "+refTable+"("+refCol+")";
    }
}
