/*
 * Changes the stored database location in user Preferences and checks that a database-change
 * listener sees the new connection URL. That URL shows the manager reconnected before notifying
 * listeners. Removing the key then switches back to the original location.
 */
package spry.output;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseConnectionManagerTest {

    @Test
    void changedLocationReconnectsBeforeListenersHear(@TempDir File dir) throws Exception {
        DatabaseConnectionManager mgr=DatabaseConnectionManager.getInstance();
        String oldLoc=mgr.getLocationValue();
        BlockingQueue<String> heard=new LinkedBlockingQueue<>();
        // The listener records the URL of the current connection at the time it is told. If the
        // manager had not yet reconnected, the old URL would arrive.
        mgr.addDbChangeListener(evt -> {
            try {
                heard.add(mgr.getCurrentConnection().getMetaData().getURL());
            } catch (SQLException se) {
                heard.add(se.toString());
            }
        });
        Preferences prefs=Preferences.userNodeForPackage(DatabaseConnectionManager.class);
        File db=new File(dir,"other.db");
        prefs.put("DatabaseLoc",db.getPath());
        try {
            // Preference change events arrive asynchronously, so the test waits up to 10 seconds
            // for the listener.
            assertEquals("jdbc:sqlite:"+db.getPath(),heard.poll(10,TimeUnit.SECONDS));
        } finally {
            // Removing the key falls back to the old location and should raise a second event with
            // its URL.
            prefs.remove("DatabaseLoc");
            assertEquals("jdbc:sqlite:"+oldLoc,heard.poll(10,TimeUnit.SECONDS));
        }
    }
}
