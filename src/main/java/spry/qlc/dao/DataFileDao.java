/*
 * Stores DataFile pairs, the source file's absolute path and a standard name, in the datafile
 * table. getAll rebuilds one DataFile per row, sorted by source path and then by name. Save and
 * delete bind the same two strings through runParameterized, which passes a single String array to
 * the base class batch helper, so a saved row can be deleted by passing an equal DataFile. Looking
 * up by id is not supported and returns null.
 */
package spry.qlc.dao;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Optional;

import spry.input.DataFile;
import spry.output.DatabaseConnectionManager;

public class DataFileDao extends AbstractSqlDao<DataFile> {
    private static final String TABLE="datafile";

    @Override
    public Optional<DataFile> get(long id) {
        return null;
    }

    @Override
    public List<DataFile> getAll() {
        List<DataFile> dataFiles=Lists.newArrayList();
        try {
            Connection conn=DatabaseConnectionManager.getInstance().getCurrentConnection();
            try (Statement st=conn.createStatement();
                    ResultSet rs=st.executeQuery("select source_file,standard_name from "+TABLE+" order by source_file,standard_name")) {
                while (rs.next()) {
                    String source=rs.getString(1);
                    String stdf=rs.getString(2);
                    // Column 1 is the source path and column 2 the standard name, matching the
                    // select list.
                    dataFiles.add(new DataFile(new File(source), stdf));
                }
            }
            return dataFiles;
        } catch (SQLException se) {
            throw new DaoException(se);
        }
    }

    @Override
    public boolean save(DataFile t) {
        // String.valueOf turns a null standard name into the text null. save reports true even
        // when the insert is skipped as a uniqueness error.
        runParameterized("insert into "+TABLE+" values (?,?)",t.getSourceFile().getAbsolutePath(),String.valueOf(t.getStdfFile()));
        return true;
    }

    @Override
    public void delete(DataFile t) {
        // Matches on exactly the strings save writes, so the path must resolve to the same
        // absolute path as when saved.
        runParameterized("delete from "+TABLE+" where source_file=? and standard_name=?",t.getSourceFile().getAbsolutePath(),String.valueOf(t.getStdfFile()));
    }

    /**
     * The params go into a one-element list, so runSaveMultiple binds all of them to positions
     * 1..n and runs one batch; a binding failure becomes DaoException.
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

    @Override
    public void createTable() {
        // The table has no key, so saving the same pair twice stores two rows.
        runUpdate(ImmutableList.of("create table if not exists "+TABLE+"(source_file varchar(255), standard_name varchar(255))"));
    }

}
