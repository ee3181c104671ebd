/*
 * Base class for the table-specific data access classes: each helper gets the shared connection
 * from DatabaseConnectionManager, skips the database work when there is no manager instance, and
 * locks on the connection object so calls from different threads don't interleave on it. Updates
 * and batched prepared statements skip errors that isUniquenessError accepts, commit when
 * auto-commit is off, and wrap every other failure in DaoException. Queries map each row through a
 * function supplied by the caller.
 */
package spry.qlc.dao;

import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Logger;

import org.sqlite.SQLiteErrorCode;

import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;

public abstract class AbstractSqlDao<T> implements Dao<T> {
    /**
     * Package-level logger, also used directly by the subclasses.
     */
    static Logger logger=Logger.getLogger("spry.dao");

    /**
     * Runs the statements in list order on one Statement; a uniqueness-type error skips only that
     * statement, while any other error stops the loop and surfaces as DaoException.
     */
    protected void runUpdate(List<String> updates) {
        DatabaseConnectionManager mgr=DatabaseConnectionManager.getInstance();
        if (mgr!=null) {
            Connection conn=mgr.getCurrentConnection();
            // Locking the shared connection keeps one caller's execute-and-commit sequence from
            // mixing with another's.
            synchronized(conn) {
                try (Statement s=conn.createStatement()) {
                    for (String update:updates) {
                        try {
                            s.execute(update);
                        } catch (SQLException se) {
                            if (!isUniquenessError(se)) {
                                logger.warning("sql error "+se.getErrorCode()+" "+se.getMessage());
                                throw se;
                            }
                        }
                    }
                    // With auto-commit on, each execute is already committed, so only
                    // manual-commit mode needs this single commit after the loop.
                    if (!conn.getAutoCommit()) {
                        conn.commit();
                    }
                } catch (SQLException|RuntimeException se2) {
                    throw new DaoException(se2);
                }
            }
        }
    }

    /**
     * For each target, paramSetter binds the parameters and adds them to the batch, then
     * executeBatch runs them, so a uniqueness error drops only that target and the loop goes on.
     */
    protected <A> void runSaveMultiple(List<A> saveTargets, Long parentId, String saveCommand, BiConsumer<PreparedStatement,A> paramSetter) {
        DatabaseConnectionManager mgr=DatabaseConnectionManager.getInstance();
        if (mgr!=null) {
            Connection conn=mgr.getCurrentConnection();
            synchronized(conn) {
                try (PreparedStatement s=conn.prepareStatement(saveCommand)) {
                    for (A target:saveTargets) {
                        try {
                            paramSetter.accept(s,target);
                            s.executeBatch();
                        } catch (SQLException se) {
                            if (!isUniquenessError(se)) {
                                logger.warning("sql error "+se.getErrorCode()+" "+se.getMessage());
                                throw se;
                            }
                        }
                    }
                    if (!conn.getAutoCommit()) {
                        conn.commit();
                    }
                } catch (SQLException|RuntimeException se) {
                    se.printStackTrace();
                    throw new DaoException(se);
                }
            }
        }
    }

    // error codes treated as duplicate-key violations, which are ignored
    private boolean isUniquenessError(SQLException se) {
        // Error code 0 also matches, so callers skip any exception reported without a vendor code
        // as well as SQLite constraint violations.
        return se.getErrorCode()==0||se.getErrorCode()==SQLiteErrorCode.SQLITE_CONSTRAINT.code;
    }

    // doubles single quotes so the value can be placed inside an SQL string literal
    protected static String escape(Object value) {
        // For example, O'Brien becomes O''Brien, and null becomes the text null.
        return String.valueOf(value).replace("'","''");
    }

    /**
     * cols maps a column name to its SQL type; the key set is passed as the list of names to add
     * when the table lacks them.
     */
    protected void addColumnsIfMissing(String table,Map<String,String> cols) {
        DatabaseConnectionManager mgr=DatabaseConnectionManager.getInstance();
        if (mgr!=null) {
            Connection conn=mgr.getCurrentConnection();
            DatabaseOutput output=new DatabaseOutput(conn);
            synchronized(conn) {
                try {
                    output.addMissingColumns(cols.keySet(),table,cols);
                } catch (SQLException se) {
                    logger.warning("sql error "+se.getErrorCode()+" "+se.getMessage());
                    throw new DaoException(se);
                }
            }
        }
    }

    /**
     * A handler can return null to skip a row. With no manager the result is an empty list, and on
     * failure the query text is logged before wrapping.
     */
    protected List<T> retrieve(String query,Function<ResultSet,T> rsHandler) {
        List<T> values=Lists.newArrayList();

        DatabaseConnectionManager mgr=DatabaseConnectionManager.getInstance();
        if (mgr!=null) {
            Connection conn=mgr.getCurrentConnection();
            synchronized(conn) {
                try (Statement s=conn.createStatement(); ResultSet rs=s.executeQuery(query)) {
                    while (rs.next()) {
                        T value=rsHandler.apply(rs);
                        if (value!=null) {
                            values.add(value);
                        }
                    }
                } catch (RuntimeException|SQLException se) {
                    logger.info(query);
                    throw new DaoException(se);
                }
            }
        }
        return values;
    }

}
