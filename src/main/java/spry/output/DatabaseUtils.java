/*
 * Answers whether a table exists in the database DatabaseConnectionManager currently points at,
 * returning false instead of throwing when there is no manager or the lookup fails.
 */
package spry.output;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

public class DatabaseUtils {
    private static Logger logger=Logger.getLogger("spry.dao");

    /**
     * Whether the current database has the table; names match whatever their case.
     */
    public static boolean tableExists(String table) {
        DatabaseConnectionManager mgr=DatabaseConnectionManager.getInstance();
        // getInstance gives null when the database cannot be opened, so there is nothing to look
        // in.
        if (mgr==null) {
            return false;
        }
        try (ResultSet rs=mgr.getCurrentConnection().getMetaData().getTables(null,null,table,null)) {
            return rs.next();
        } catch (SQLException se) {
            logger.warning(se.toString());
            return false;
        }
    }
}
