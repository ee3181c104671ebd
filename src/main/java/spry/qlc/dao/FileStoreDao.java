/*
 * Manages the registered data stores in the datastore table, keyed by each store's canonical path.
 * Deleting a store removes dependent rows by hand in a set order: lot insertion rows, the store's
 * file rows, the store row itself, then orphaned stat summaries. Order matters because the first
 * step finds its rows through datastorefile and the last step keeps only stats whose file is still
 * listed there. Paths come from getCanonicalPath, whose IOException becomes DaoException.
 */
package spry.qlc.dao;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Optional;

import spry.output.DatabaseConnectionManager;
import spry.qlc.model.FileStore;

public class FileStoreDao extends AbstractSqlDao<FileStore> {
    
    @Override
    public Optional<FileStore> get(long id) {
        return null;
    }

    @Override
    public List<FileStore> getAll() {
        List<FileStore> fsList=Lists.newArrayList();
        try {
            Connection conn=DatabaseConnectionManager.getInstance().getCurrentConnection();
            // Column 1 holds the path; createTable defines only that one column.
            try (Statement st=conn.createStatement(); ResultSet rs=st.executeQuery("select * from datastore")) {
                while (rs.next()) {
                    String name=rs.getString(1);
                    fsList.add(new FileStore(new File(name)));
                }
            }
            return fsList;
        } catch (SQLException se) {
            throw new DaoException(se);
        }
    }

    @Override
    public boolean save(FileStore f) {
        try {
            String addStore="insert into datastore "
                    + "values(?)";
            // Canonical paths resolve relative segments and links, so the same directory reached
            // by different routes maps to one key.
            runParameterized(addStore,f.getStore().getCanonicalPath());
            return true;
        } catch (IOException io) {
            throw new DaoException(io);
        }
    }

    @Override
    public void delete(FileStore store) {
        try {
            String storePath=store.getStore().getCanonicalPath();

            // Removes lot rows whose containing file belongs to this store, and also lot rows
            // whose file is listed under no store at all.
            String delLotIns="delete from lotinsertiontablemodel where " +
                    "exists (select * from datastorefile where datastore=?" +
                    " and datastorefile.datastorefile=lotinsertiontablemodel.\"Containing File\")" +
                    " or not exists (select 1 from datastorefile df2 where df2.datastorefile=lotinsertiontablemodel.\"Containing File\")"
                    ;
            // Must run before the datastorefile rows go, because the subquery finds this store's
            // files through them.
            runParameterized(delLotIns,storePath);
            String delFiles="delete from datastorefile where datastore=?";
            runParameterized(delFiles,storePath);
            String delStore="delete from datastore where \"DataStore\"=?";
            runParameterized(delStore,storePath);
            // Runs after the file rows are removed, so stat rows for this store's files no longer
            // match and are deleted along with any other unlisted files.
            String delStats="delete from StatSummaryTableModel where " +
                    "not exists (select 1 from datastorefile d where d.datastorefile=\"File\")";
            runUpdate(ImmutableList.of(delStats));
        } catch (IOException io) {
            throw new DaoException(io);
        }
    }

    @Override
    public void createTable() {
        // The primary key makes a repeated save of the same path a constraint error, which the
        // base helper skips.
        String create="create table if not exists datastore (datastore varchar , primary key(datastore))";
        runUpdate(ImmutableList.of(create));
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
