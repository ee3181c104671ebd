/*
 * Tracks generated reports by file name alone in the generated_report table, where the name is the
 * primary key. The constructor creates the table, so an instance can be used immediately.
 * get(File) checks whether the name is present, and save and delete act by name through the base
 * class batch helper. Looking up by id and getAll return null.
 */
package spry.qlc.dao;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Optional;

import spry.output.DatabaseConnectionManager;

public class GeneratedReportDao extends AbstractSqlDao<File> {
    
    private static final String TABLE="generated_report";

    public GeneratedReportDao() {
        // With no manager instance, runUpdate does nothing and the table is not created.
        createTable();
    }

    @Override
    public void createTable() {
        String create="create table if not exists "+TABLE+" (report_name varchar , primary key(report_name))";
        runUpdate(ImmutableList.of(create));
    }

    public Optional<File> get(File f) {
        boolean found=false;
        try {
            // Only the name is bound, so a file with the same name in another directory also
            // counts as found; the primary key allows at most one matching row.
            String query="select * from "+TABLE+" where report_Name=?";
            Connection conn=DatabaseConnectionManager.getInstance().getCurrentConnection();
            try (PreparedStatement st=conn.prepareStatement(query)) {
                st.setString(1,f.getName());
                try (ResultSet rs=st.executeQuery()) {
                    while (rs.next()) {
                        found=true;
                    }
                }
            }
            if (found) {
                return Optional.of(f);
            }
            return Optional.empty();
        } catch (SQLException se) {
            throw new DaoException(se);
        }

    }

    @Override
    public Optional<File> get(long id) {
        return null;
    }

    @Override
    public List<File> getAll() {
        return null;
    }

    @Override
    public void delete(File t) {
        String delFiles="delete from "+TABLE+" where " +
                "report_name=?";
        runParameterized(delFiles,t.getName());
    }

    @Override
    public boolean save(File f) {
        String addReport="insert into "+TABLE+" "
                + "values(?)";
        // Saving an existing name hits the primary key; the base helper skips that error, so the
        // method still returns true.
        runParameterized(addReport,f.getName());
        return true;
    }

    /**
     * Wraps params as one batch entry whose strings bind to positions 1..n.
     */
    private void runParameterized(String sql, String... params) {
        runSaveMultiple(ImmutableList.<String[]>of(params), null, sql, (s,values)->{
            try {
                for (int i=0;i<values.length;i++) {
                    s.setString(i+1,values[i]);
                }
                s.addBatch();
            } catch (SQLException se) {
                throw new DaoException(se);
            }
        });
    }
}
