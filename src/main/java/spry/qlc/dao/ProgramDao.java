/*
 * Persists test programs as name and revision pairs in the program table, with their tests in
 * program_test. The constructor creates or extends the tables, registers createForFactory as the
 * Program factory's create function, and then prunes programs that no lot row references.
 * createForFactory reuses the first stored program with the requested name or saves a new one.
 * save inserts the row, then reads its id back, replacing a row that has no id with one carrying a
 * time-based id.
 */
package spry.qlc.dao;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import spry.model.ModelClassFactory;
import spry.model.Program;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseUtils;

public class ProgramDao extends AbstractSqlDao<Program> {
    
    private static final String TABLE="program";
    private static final String TEST_TABLE="program_test";

    public ProgramDao() {
        createTable();
        // Registered after createTable, because the factory function calls get and save on these
        // tables.
        ModelClassFactory.getFactory(Program.class).setCreateFunc(this::createForFactory);
        deleteOldPrograms();
    }

    @Override
    public Optional<Program> get(long id) {
        return null;
    }

    /**
     * A null name or a missing manager gives an empty list. Rows that fail to read are dropped,
     * because makeProgramFromRsRow returns null for them.
     */
    public List<Program> get(String name) {
        if (name==null) {
            return Lists.newArrayList();
        }
        List<Program> progs=Lists.newArrayList();
        DatabaseConnectionManager mgr=DatabaseConnectionManager.getInstance();
        if (mgr==null) {
            return progs;
        }
        String query="select id,name,revision from "+TABLE+" where name=?";
        Connection conn=mgr.getCurrentConnection();
        synchronized(conn) {
            try (PreparedStatement ps=conn.prepareStatement(query)) {
                ps.setString(1,name);
                try (ResultSet rs=ps.executeQuery()) {
                    while (rs.next()) {
                        Program prog=makeProgramFromRsRow(rs);
                        if (prog!=null) {
                            progs.add(prog);
                        }
                    }
                }
            } catch (RuntimeException|SQLException se) {
                logger.info(query);
                throw new DaoException(se);
            }
        }
        return progs;
    }

    /**
     * Expects columns in the order id, name, revision, as selected by get(String).
     */
    private Program makeProgramFromRsRow(ResultSet rs) {
        try {
            Program prog=new Program(rs.getString(2),rs.getString(3));
            prog.setId(rs.getLong(1));
            return prog;
        } catch (SQLException se) {
            return null;
        }
    }

    // removes programs (and their tests) no longer referenced by any inserted lot
    public void deleteOldPrograms() {
        // Both deletes refer to LotInsertionTableModel, so nothing is pruned until that table
        // exists.
        if (!DatabaseUtils.tableExists("LotInsertionTableModel")) {
            return; 
        }
        List<String> updates=Lists.newArrayList();
        // A test row survives only if its program exists and that program's name appears as
        // Program in some lot row.
        updates.add("delete from program_test  where not exists (select 1 from program p,LotInsertionTableModel li where p.id=program_id and p.name=li.Program)");
        updates.add("delete from program where not exists (select 1 from LotInsertionTableModel li where name=li.Program)");
        runUpdate(updates);
    }

    @Override
    public List<Program> getAll() {
        return null;
    }

    @Override
    public boolean save(Program t) {
        // A null revision is stored as an empty string, and the lookup below binds it the same way
        // so it finds the row. If the pair already exists, the insert is skipped as a uniqueness
        // error and the select picks up the existing row's id.
        runParameterized("insert into "+TABLE+ " (name,revision) values (?,?)",String.valueOf(t.getName()),t.getRevision()==null?"":t.getRevision());
        DatabaseConnectionManager mgr=DatabaseConnectionManager.getInstance();
        String getPidQuery="select id from "+TABLE+" where name = ? and revision = ?";
        try (PreparedStatement pidStmt=mgr.getCurrentConnection().prepareStatement(getPidQuery)) {
            pidStmt.setString(1,t.getName());
            pidStmt.setString(2,t.getRevision()==null?"":t.getRevision());
            try (ResultSet rsp=pidStmt.executeQuery()) {
                while (rsp.next()) {
                    long id=rsp.getLong(1);
                    // getLong returns 0 for SQL NULL, so wasNull is how a row without an id is
                    // detected.
                    if (!rsp.wasNull()) {
                        t.setId(id);
                    } else {
                        // row has no id yet: replace it with one that carries a time-based id
                        synchronized(this) {
                            t.setId(System.currentTimeMillis());
                            StringBuilder del=new StringBuilder("delete from ");
                            del.append(TABLE).append(" where name = ? and revision = ?");
                            StringBuilder ins=new StringBuilder("insert into ");
                            ins.append(TABLE).append(" (id,name,revision) values (");
                            // The numeric id is appended to the SQL text, while name and revision
                            // are still bound as parameters.
                            ins.append(t.getId()).append(",?,?)");
                            runParameterized(del.toString(),String.valueOf(t.getName()),t.getRevision()==null?"":t.getRevision());
                            runParameterized(ins.toString(),String.valueOf(t.getName()),t.getRevision()==null?"":t.getRevision());
                        }
                    }
                }
            }
            return true;
        } catch (SQLException se2) {
            throw new DaoException(se2);
        }
    }

    @Override
    public void delete(Program t) {
        if (t==null) {
            return ;
        }
        // A program that was never saved has no id and so no rows to delete.
        if (t.getId()==null) {
            logger.info("Cannot delete non-persistent program "+t.getName());
            return;
        }
        List<String> deletes=Lists.newArrayList();
        // Tests are deleted before the program, so no program_test row is left pointing at a
        // removed program id.
        String testDel="delete from "+TEST_TABLE+" where program_id="+t.getId().toString();
        deletes.add(testDel);
        String progDel="delete from "+TABLE+" where id = "+t.getId().toString();
        deletes.add(progDel);
        runUpdate(deletes);
    }

    @Override
    public void createTable() {
        DatabaseConnectionManager manager=DatabaseConnectionManager.getInstance(); 
        // The key, unique and foreign-key clauses come from the connection manager: program is
        // unique on name and revision, and program_test is unique on program_id, test_number and
        // name, with program_id referring to program.id.
        String create="create table if not exists "+TABLE+" ( "+manager.getPrimaryKeyLine()+", name varchar,revision varchar, "+manager.getUniqueConstraint(ImmutableList.of("name","revision"))+")";
        String createTestTable="create table if not exists "+TEST_TABLE+" ("+manager.getPrimaryKeyLine()+", program_id integer, name varchar, test_number int, test_index int, test_subtype varchar, "+manager.getUniqueConstraint(ImmutableList.of("program_id","test_number","name"))+", "+manager.getForeignKeyLine(TEST_TABLE,"program_id", TABLE,"id")+")";
        System.out.println(createTestTable);
        runUpdate(ImmutableList.of(create,createTestTable));
        // For an existing program table created without these columns, addColumnsIfMissing adds
        // id, name and revision; the TreeMap passes them in sorted order.
        Map<String,String> newishCols=Maps.newTreeMap();
        newishCols.put("id","int");
        newishCols.put("name","varchar");
        newishCols.put("revision","varchar");
        addColumnsIfMissing(TABLE,newishCols);

    }

    /**
     * Looks up the whole given string as the name; only when no row matches is it parsed into a
     * Program and saved, which also sets its id.
     */
    public Program createForFactory(String name) {
        List<Program> existingList=get(name);
        if (!existingList.isEmpty()) {
            return existingList.get(0);
        }
        Program p=Program.makeFromConcatenatedValues(name);
        save(p);
        
        return p;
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
