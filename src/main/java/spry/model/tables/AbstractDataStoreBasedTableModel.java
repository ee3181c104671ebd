/*
 * Adapts a subclass's row storage to Swing's AbstractTableModel and stores the rows in a database
 * table named after the concrete class's simple name. Subclasses fill columnNames and columnTypes
 * in makeColumnLists, which must run before any column or SQL method, because getColumnCount and
 * the insert, select and quoting helpers all read both arrays. Database work is handed to
 * withConnection as a SqlWork callback, which runs it on the shared current connection and
 * commits. Because createTable, insertRows, selectRows and deleteRows throw SQLException, a
 * failure anywhere rolls back the whole callback. Values go through toDb on the way in and fromDb
 * on the way out, so File and Date columns round-trip as paths and milliseconds.
 */
package spry.model.tables;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;

/**
 * Base of the table models whose rows are units of a data store. The columns are given by
 * columnNames and columnTypes; models kept in the database use a table named after their class,
 * with one column per model column.
 */
public abstract class AbstractDataStoreBasedTableModel<T> extends AbstractTableModel {
    /**
     * Shared by every subclass; withConnection logs each SQL error and each failed rollback here.
     */
    protected static Logger logger=Logger.getLogger("spry.dao");
    /**
     * Index i of columnNames and columnTypes describes table column i, SQL parameter i+1 in
     * insertRows and result column i+1 in selectRows.
     */
    protected String[] columnNames;
    protected Class[] columnTypes;

    protected abstract Object getValue(int row, int col);

    protected abstract void setValue(Object value, int row, int col);

    public abstract T getRowUnit(int row);

    protected abstract void makeColumnLists();

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return columnTypes[col];
    }

    @Override
    public Object getValueAt(int row, int col) {
        return getValue(row,col);
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        setValue(value,row,col);
    }

    /**
     * Lets a lambda throw SQLException, so that withConnection can catch, roll back and log it in
     * one place.
     */
    interface SqlWork<R> {
        R run(Connection conn) throws SQLException;
    }

    /**
     * Runs work on the current connection under its lock and commits; on an error the work is
     * rolled back, logged, and the result is null.
     */
    static <R> R withConnection(SqlWork<R> work) {
        // Without a manager the work never runs and the result is null, which is the same result a
        // failed run gives.
        DatabaseConnectionManager mgr=DatabaseConnectionManager.getInstance();
        if (mgr==null) {
            return null;
        }
        Connection conn=mgr.getCurrentConnection();
        // Locking the connection object keeps work from different threads from interleaving on it,
        // so one caller's commit or rollback cannot cut across another's statements.
        synchronized(conn) {
            try {
                R result=work.run(conn);
                // A commit is needed only when auto-commit is off; with it on, each statement was
                // already committed as it ran.
                if (!conn.getAutoCommit()) {
                    conn.commit();
                }
                return result;
            } catch (SQLException se) {
                logger.warning(se.toString());
                // Undoes every statement of this work since the last commit, such as the deletes
                // that FileRowsTableModel.saveToDb runs before a failing insert.
                try {
                    conn.rollback();
                } catch (SQLException se2) {
                    logger.warning(se2.toString());
                }
                return null;
            }
        }
    }

    void createTable(Connection conn) throws SQLException {
        // Passes the class's simple name, the same table name that insertRows, selectRows and
        // deleteRows build into their SQL.
        new DatabaseOutput(conn).setTableForModel(this,getClass().getSimpleName());
    }

    /**
     * Inserts the rows, values in column order.
     */
    void insertRows(Connection conn, List<Object[]> rows) throws SQLException {
        // For the model LotInsertionTableModel with columns "Lot" and "Sublot", this builds:
        // insert into LotInsertionTableModel ("Lot","Sublot") values (?,?).
        StringBuilder insert=new StringBuilder("insert into ").append(getClass().getSimpleName()).append(" (");
        insert.append(quotedColumns()).append(") values (");
        insert.append(String.join(",",Collections.nCopies(columnNames.length,"?"))).append(")");
        try (PreparedStatement ps=conn.prepareStatement(insert.toString())) {
            for (Object[] row:rows) {
                // Each row needs at least columnNames.length entries; any extra entries are
                // ignored.
                for (int i=0;i<columnNames.length;i++) {
                    ps.setObject(i+1,toDb(row[i]));
                }
                ps.addBatch();
            }
            // All rows go in one batch; an empty list runs an empty batch and inserts nothing.
            ps.executeBatch();
        }
    }

    /**
     * The rows whose column holds value, or every row when column is null.
     */
    List<Object[]> selectRows(Connection conn, String column, Object value) throws SQLException {
        // The column name is spliced into the SQL inside double quotes, while the value is bound
        // as a parameter, so column must be one of the table's column names.
        String query="select "+quotedColumns()+" from "+getClass().getSimpleName()+(column==null?"":" where \""+column+"\"=?");
        List<Object[]> rows=new ArrayList<>();
        try (PreparedStatement ps=conn.prepareStatement(query)) {
            if (column!=null) {
                ps.setObject(1,value);
            }
            try (ResultSet rs=ps.executeQuery()) {
                while (rs.next()) {
                    Object[] row=new Object[columnNames.length];
                    for (int i=0;i<row.length;i++) {
                        // Each value is converted by its column type, so callers get back the same
                        // Java types that toDb took apart.
                        row[i]=fromDb(rs.getObject(i+1),columnTypes[i]);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    void deleteRows(Connection conn, String column, Object value) throws SQLException {
        // column is quoted into the SQL as in selectRows; each row whose column equals value is
        // deleted.
        try (PreparedStatement ps=conn.prepareStatement("delete from "+getClass().getSimpleName()+" where \""+column+"\"=?")) {
            ps.setObject(1,value);
            ps.executeUpdate();
        }
    }

    private String quotedColumns() {
        StringBuilder cols=new StringBuilder();
        for (String name:columnNames) {
            // The first name gets only an opening quote and later names a comma first, so
            // {"A","B"} becomes "A","B".
            cols.append(cols.length()==0?"\"":",\"").append(name).append('"');
        }
        return cols.toString();
    }

    /**
     * Files are kept as their path, dates as milliseconds.
     */
    static Object toDb(Object value) {
        // Any other value passes unchanged; fromDb reverses both conversions by column type.
        if (value instanceof File) {
            return ((File)value).getPath();
        } else if (value instanceof Date) {
            return ((Date)value).getTime();
        }
        return value;
    }

    private static Object fromDb(Object value, Class<?> type) {
        // Nulls and Object.class columns come back exactly as the driver returned them.
        if (value==null||type==Object.class) {
            return value;
        } else if (type==File.class) {
            return new File(value.toString());
        } else if (type==Date.class) {
            return new Date(((Number)value).longValue());
        } else if (type==Boolean.class) {
            // Booleans are read back as numbers, and any nonzero value is true.
            return ((Number)value).intValue()!=0;
        } else if (type==Integer.class) {
            return ((Number)value).intValue();
        } else if (type==Long.class) {
            return ((Number)value).longValue();
        } else if (type==Float.class) {
            return ((Number)value).floatValue();
        } else if (type==Double.class) {
            return ((Number)value).doubleValue();
        }
        // Any other type, String included, becomes value.toString().
        return value.toString();
    }
}
