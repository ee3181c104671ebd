package spry.output;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.sqlite.SQLiteErrorCode;
import org.sqlite.SQLiteException;

import spry.model.tables.AbstractDataStoreBasedTableModel;

/**
 * Creates and extends the tables that hold table models. A model's column names are the table's
 * column names, quoted; its column classes give the SQL types.
 */
public class DatabaseOutput {
    private final Connection conn;

    public DatabaseOutput(Connection conn) {
        this.conn=conn;
    }

    /**
     * Creates the table for the model's columns when it does not exist yet.
     */
    public void setTableForModel(AbstractDataStoreBasedTableModel<?> model, String tableName) throws SQLException {
        StringBuilder create=new StringBuilder("create table if not exists ").append(tableName).append(" (");
        Map<String,String> cols=getColumnTypes(model);
        for (Map.Entry<String,String> col:cols.entrySet()) {
            // Column names are quoted, so names with spaces or SQL words stay valid. The table
            // name goes in unquoted.
            create.append('"').append(col.getKey()).append("\" ").append(col.getValue()).append(", ");
        }
        // Drops the ", " after the last column.
        create.setLength(create.length()-2);
        run(create.append(")").toString());
    }

    /**
     * Adds the model's columns that its table, named after the model's class, lacks.
     */
    public void addMissingColumns(AbstractDataStoreBasedTableModel<?> model) throws SQLException {
        Map<String,String> cols=getColumnTypes(model);
        addMissingColumns(cols.keySet(),model.getClass().getSimpleName(),cols);
    }

    /**
     * colTypes maps a column to its SQL type; without it the new columns are varchar.
     */
    public void addMissingColumns(Set<String> cols, String table, Map<String,String> colTypes) throws SQLException {
        // Case-insensitive because SQLite column names match whatever their case. Adding "Lot"
        // next to "lot" would fail as a duplicate column.
        Set<String> existing=new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        try (ResultSet rs=conn.getMetaData().getColumns(null,null,table,null)) {
            while (rs.next()) {
                existing.add(rs.getString("COLUMN_NAME"));
            }
        }
        for (String col:cols) {
            if (!existing.contains(col)) {
                // With colTypes, each new column needs an entry in it. With a null map every new
                // column is varchar.
                run("alter table "+table+" add column \""+col+"\" "+(colTypes==null?"varchar":colTypes.get(col)));
            }
        }
    }

    public static boolean isDuplicateEntry(SQLException se) {
        if (!(se instanceof SQLiteException)) {
            return false;
        }
        SQLiteErrorCode code=((SQLiteException)se).getResultCode();
        // Only primary key and unique violations count. Other constraint failures, such as not
        // null or foreign key, return false.
        return code==SQLiteErrorCode.SQLITE_CONSTRAINT_PRIMARYKEY||code==SQLiteErrorCode.SQLITE_CONSTRAINT_UNIQUE;
    }

    private static Map<String,String> getColumnTypes(AbstractDataStoreBasedTableModel<?> model) {
        // LinkedHashMap keeps the model's column order for create table. A repeated column name
        // keeps its first position and takes the last type.
        Map<String,String> cols=new LinkedHashMap<>();
        for (int i=0;i<model.getColumnCount();i++) {
            Class<?> type=model.getColumnClass(i);
            String sqlType="varchar";
            // Float and Double are Numbers too, so they must be checked before the Number test.
            if (type==Float.class||type==Double.class) {
                sqlType="real";
            } else if (Number.class.isAssignableFrom(type)||type==Boolean.class||type==Date.class) {
                // Other numbers, booleans and dates are stored as integer. Every other class
                // becomes varchar.
                sqlType="integer";
            }
            cols.put(model.getColumnName(i),sqlType);
        }
        return cols;
    }

    private void run(String sql) throws SQLException {
        try (Statement s=conn.createStatement()) {
            s.execute(sql);
        }
        // The manager's connection has auto-commit off, so each statement is committed at once.
        if (!conn.getAutoCommit()) {
            conn.commit();
        }
    }
}
