/*
 * Records which files belong to which data store in the datastorefile table. getAll reads the rows
 * sorted by store and groups consecutive rows under a shared FileStore. save writes canonical
 * paths with its own prepared statement under the connection lock, commits, and returns false when
 * the row already exists. The table definition comes from DataFile.getTableCreate; delete does
 * nothing, and looking up by id returns null.
 */
package spry.qlc.dao;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Optional;

import spry.input.DataFile;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;
import spry.qlc.model.FileStore;
import spry.qlc.model.FileStoreFile;

public class FileStoreFileDao extends AbstractSqlDao<FileStoreFile> {
    private static final String TABLE="datastorefile";

    @Override
    public Optional<FileStoreFile> get(long id) {
        return null;
    }

    @Override
    public List<FileStoreFile> getAll() {
        List<FileStoreFile> fsList=Lists.newArrayList();
        try {
            Connection conn=DatabaseConnectionManager.getInstance().getCurrentConnection();
            try (Statement st=conn.createStatement();
                    ResultSet rs=st.executeQuery("select datastore,datastorefile from "+TABLE+" order by datastore")) {
                FileStore lastFs=null;
                while (rs.next()) {
                    // Column 1 is the store path and column 2 the file path.
                    String fsName=rs.getString(1);
                    String fName=rs.getString(2);
                    // consecutive rows of the same store share one FileStore instance
                    if (lastFs==null||!lastFs.getStore().getAbsolutePath().equals(fsName)) {
                        lastFs=new FileStore(new File(fsName));
                    }
                    fsList.add(new FileStoreFile(lastFs,new File(fName)));
                }
            }
            return fsList;
        } catch (SQLException se) {
            throw new DaoException(se);
        }
    }

    @Override
    public boolean save(FileStoreFile t) {
        try {
            Connection conn=DatabaseConnectionManager.getInstance().getCurrentConnection();
            synchronized(conn) {
                String addFileStatement="insert into "+TABLE+" "
                        + "values(?,?,0, '')";
                try (PreparedStatement s=conn.prepareStatement(addFileStatement)) {
                    s.setString(1,t.getFileStore().getStore().getCanonicalPath());
                    s.setString(2,t.getFile().getCanonicalPath());
                    try {
                        s.executeUpdate();
                        conn.commit();
                    } catch (SQLException se) {
                        // Duplicates are detected with DatabaseOutput.isDuplicateEntry instead of
                        // the base class check; a duplicate returns false without logging, and any
                        // other error is logged and wrapped.
                        if (!DatabaseOutput.isDuplicateEntry(se)) {
                            logger.warning(se.toString());
                            throw se;
                        } else {
                            return false;
                        }
                    }
                }
            }
        } catch (SQLException ose) {
            throw new DaoException(ose);
        } catch (IOException io) {
            throw new DaoException(io);
        }
        // Reached only after the insert and commit succeed.
        return true;
    }

    @Override
    public void delete(FileStoreFile t) {
        
    }

    @Override
    public void createTable() {
        // The table DDL is taken from DataFile, so its columns must match the four values that
        // save inserts.
        runUpdate(ImmutableList.of(DataFile.getTableCreate()));
    }

}
