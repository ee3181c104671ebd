/*
 * Acts as the startup entry point and a lazily created singleton: main checks the license, builds
 * the one instance and, unless "-headless" is given, opens the UI. Building the instance registers
 * its options and creates the SQL DAO manager. It then wraps that manager in a DataStoreList and
 * hands the list to the background processor, which starts at once only when the stored
 * batch-processing preference is on. The instance also supplies the about text, version, build
 * date and a preference-backed batch switch, and can start a listener that feeds a fixed incoming
 * directory into the store list. License checks use the key and serial sets filled when the class
 * loads.
 */
package spry.filemanager;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import spry.input.DataFile;
import spry.model.tables.StatSummaryTableModel;
import spry.model.util.license.LicenseChecker;
import spry.output.DatabaseConnectionManager;
import spry.qlc.dao.DaoSingletonManager;
import spry.server.ListenServer;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.VersionFile;

public class StdfFileManager {
    public static final String appNameForLicense = "QuickLoadCentral";
    public static final String app = "QuickLoad-Central";
    private static final int SERVER_PORT = 26094;
    
    public static final int debug = 0;

    public static final String ONLY_SHOW_FILTERED = "Only Show Files When Filter is Set";
    public static final String YIELD_TOOL_MODE = "Save All Data in DB (Postgres Only)";
    public static final String REPORT_LOGGING = "Extra Logging of Report Generation";
    public static final String REMEMBER_GENERATED = "Remember Generated Files";

    static private Set<Long> keys = new TreeSet<Long>();
    static private StdfFileManager instance = null;
    DataStoreList storeList;
    Logger logger = Logger.getLogger("spry.filemanager");
    /**
     * Instance initializers run before the constructor body, so sbp and reportRunner are already
     * set when the constructor calls sbp.init.
     */
    StdfBackgroundProcessor sbp = StdfBackgroundProcessor.getInstance();
    ReportRunner reportRunner = ReportRunner.getReportRunner();
    /**
     * Assigned only in the static block, which binds it to keys, blackList and apiKey so callers
     * can check a serial without reaching those fields.
     */
    static private Function<BigInteger, Boolean> validationCall;

    private DaoSingletonManager daoManager = null;
    private static final long apiKey = 427817604796220L;

    private StdfFileManager() {
        NewOptionsManager.getInstance().createOption("Remove Deleted Files From Dashboard", Boolean.TRUE, null);
        NewOptionsManager.getInstance().createOption(YIELD_TOOL_MODE, Boolean.FALSE, null);
        NewOptionsManager.getInstance().createOption(REPORT_LOGGING, Boolean.FALSE, null);
        NewOptionsManager.getInstance().createOption(REMEMBER_GENERATED, Boolean.TRUE, null);

        // Order matters: daoManager must be set before DataStoreList is built from it, and the
        // list must exist before sbp.init receives it.
        initializeDaos();
        storeList = new DataStoreList(daoManager);
        sbp.init(storeList);
        // Background processing starts at construction only when the stored preference is on; an
        // unset preference reads as true.
        if (getBatchProcessingEnabled())
            sbp.runInBackground();
        storeList.logCounts();
    }

    void enableFileListener() {
        File incomingDir = new File(FileUtils.getAppDir(), "server_incoming");
        // A plain file holding the directory's name is removed so that mkdir can create the
        // directory in its place.
        if (incomingDir.exists() && !incomingDir.isDirectory()) {
            incomingDir.delete();
        }
        if (!incomingDir.exists())
            incomingDir.mkdir();
        ListenServer.getInstance().run(incomingDir, SERVER_PORT);
        storeList.addStores(ImmutableList.of(incomingDir));
    }

    void disableFileListener() {
        // Only stops the server; the incoming directory stays registered in the store list.
        ListenServer.getInstance().stop();
    }

    public void initializeDaos() {
        daoManager = new spry.qlc.dao.SqlDaoManager();
    }

    public String getAboutString() {

        String vmVersion = System.getProperty("java.vm.version");
        String javaVersion = System.getProperty("java.version");
        String javaHome = System.getProperty("java.home");
        // A null serial is shown as "Unknown" below and is still passed to getExpiration.
        BigInteger num = LicenseChecker.findSerialNumber(appNameForLicense);
        String lineSep = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();

        sb.append(app);
        sb.append(" version ");
        sb.append(getVersion());
        sb.append(lineSep);
        sb.append("Copyright Acme Widgets Ltd, 2012-2024");
        sb.append(lineSep);
        sb.append("Built ");
        sb.append(makeBuildDate());
        sb.append(lineSep);
        sb.append("Current database ");
        sb.append(DatabaseConnectionManager.getInstance().getLocationValue());

        sb.append(lineSep);
        sb.append("Java VM version ").append(vmVersion).append(lineSep);
        sb.append("Java version: ").append(javaVersion).append(lineSep);
        sb.append("Java Home ").append(javaHome).append(lineSep);

        String osName = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        sb.append("OS: ").append(osName).append(" Version ").append(osVersion).append(lineSep);

        sb.append(lineSep);
        sb.append("License ");
        sb.append((num == null) ? "Unknown" : num.toString());
        sb.append(lineSep);
        // The expiry sentence appears only when getExpiration returns a date, formatted as
        // month/day/four-digit year.
        Date d = LicenseChecker.getExpiration(num);
        if(d != null) {
        	DateFormat dateParser = new SimpleDateFormat("MM/dd/yyyy");
        	sb.append("Temporary license will expire on ").append(dateParser.format(d)).append(".");
        }
 
        sb.append(lineSep);
        sb.append("Includes components developed by the Apache Commons project");
        sb.append(lineSep);
        sb.append(
                "Includes components developed by JIDE Software, Yuvi Masonry, Google, JFree.org, Qoppa Software and the Apache Commons project\n");
        sb.append(
                "See https://github.com/ymasory/OrangeExtensions/blob/master/LICENSE for Yuvi Masonry copyright information\n");
        sb.append("See http://www.apache.org/licenses/ for Apache Commons license and copyright information\n");
        sb.append("PDF Technology by Qoppa Software, LLC www.qoppa.com\n");
        sb.append("See http://commons.apache.org/ for information about the Apache Commons project\n");
        sb.append("The Google Guava libary is used under the Apache license. \n");
        sb.append("See https://code.google.com/p/guava-libraries/source/checkout for source information\n");
        sb.append(
                "See http://www.jfree.org/index.html for information about the JFreeChart and JCommon libraries \n\tpublished by JFree.org under the LGPL.  LGPL information is available at http://www.gnu.org/licenses/lgpl.html\n");
        sb.append("Custom modifications to JFreeChart are published at https://code.example/charts/jfreechart-mods\n");
        return sb.toString();
    }

    public StatSummaryTableModel getStatsModel(Collection<DataFile> dataFiles) {
        try {
            // If the loaded model lacks detailed statistics they are computed before it is
            // returned; a read failure is logged and yields null, so callers must handle a null
            // model.
            StatSummaryTableModel model = StatSummaryTableModel.loadForFiles(dataFiles, false, true);
            if (!model.hasDetailedStats())
                model.updateAllStats(null);
            return model;
        } catch (IOException io) {
            logger.warning(io.toString());
            return null;
        }
    }

    public boolean getBatchProcessingEnabled() {
        // Kept in the user preference node for this package.
        Preferences prefs = Preferences.userNodeForPackage(StdfFileManager.class);
        return prefs.getBoolean("BatchProcessingEnabled", true);
    }

    public void setBatchProcessingEnabled(boolean newValue) {
        Preferences prefs = Preferences.userNodeForPackage(StdfFileManager.class);
        // The processor is started or stopped only when reportRunner is non-null, but the
        // preference is written either way, so the new value also governs the next construction.
        if (reportRunner != null) {
            if (newValue) {
                sbp.start();
            } else {
                sbp.stop();
            }
        }
        prefs.putBoolean("BatchProcessingEnabled", newValue);
    }

    static StdfFileManager getInstance() {
        // Locking on the class object means concurrent first callers build only one instance, so
        // the constructor's side effects run once.
        synchronized (StdfFileManager.class) {
            if (instance == null) {
                instance = new StdfFileManager();
            }
        }
        return instance;
    }

    public String getVersion() {
        String version = null;
        // Reads the version from a resource named after app in this package; a null, empty or
        // "Unknown" result falls back to the fixed string below.
        version = VersionFile.getVersionFromLoader(this.getClass().getClassLoader(), "/spry/filemanager/" + app + ".version");
        if(version == null || version.isEmpty() || version.equals("Unknown")) {
        	version = "1.4.92";
        }
        return version;
    }
    
    public String makeBuildDate() {
        String buildDate = null;
        // The build date is the last-modified time of a jar in the working directory, trying the
        // first name and then the second; if neither exists the result is "Unknown".
        File jar = new File("quickEditPro.jar");

        if (!jar.exists()) {
            jar = new File("QuickEdit.jar");
        }
        if (jar.exists()) {
            Date bd = new Date(jar.lastModified());
            DateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
            buildDate = df.format(bd);

        }

        if (buildDate == null)
            return "Unknown";
        return buildDate;
    }

    public DaoSingletonManager getDaoManager() {
        return daoManager;
    }

    public void setDaoManager(DaoSingletonManager value) {
        daoManager = value;
    }


/**
 * Serials rejected by the validator; declared before the static block, so it is already
 * initialized when the block fills it.
 */
static Set<BigInteger> blackList = new TreeSet<BigInteger>();
// accepted license keys and revoked serial numbers
static {
	keys.add(666808669L);
	keys.add(800974417L);
	keys.add(334183479734409L);
	keys.add(426635154782039L);
	keys.add(346992021571266L);
	keys.add(399468994638498L);
	keys.add(499904201081393L);

	blackList.add(BigInteger.valueOf(287464175233613L));
	blackList.add(BigInteger.valueOf(116742323917899L));

	// Captures keys, blackList and apiKey and returns the validator's verdict for the given
	// serial.
	validationCall = (LicenseNum) -> LicenseChecker.VerifyValidSerialNumber(LicenseNum, keys, blackList, apiKey);
}
    
    protected static Function<BigInteger, Boolean> getValidation() {
        return validationCall;
    }

    protected static boolean verifyLicense() {
        // Looks up the installed serial for appNameForLicense and checks it against the same sets
        // and key as validationCall.
        return LicenseChecker.VerifyValidSerialNumber(LicenseChecker.findSerialNumber(StdfFileManager.appNameForLicense), keys, blackList, apiKey);
    }

    public static void main(String[] args) {

        try {
            // The instance is built before any UI, and in headless mode as well, where no window
            // is created.
            if (verifyLicense()) {
                StdfFileManager.getInstance();
                boolean headless = false;
				
				// Any argument equal to "-headless" suppresses the UI; other arguments are
				// ignored.
				if (args.length > 0) {
					for (int i = 0; i < args.length; i++) {
						if (args[i].equals("-headless")) {
							headless = true;
						}
					}
				}
				
                if (!headless)
					QuickLoadCentralUI.create();
            } else {
                 // On a license failure the dialog receives validationCall to check a serial; the
                 // instance is built only if the dialog returns true, and no main UI is created on
                 // this path.
                 if (QuickLoadCentralUI.showLicenseErrorDialog(validationCall)) {
                     StdfFileManager.getInstance();
                 }
            }
        } catch (Throwable t) {
            // A startup failure is printed to stderr and shown in two dialogs, the second holding
            // the full stack trace; an error while showing them is swallowed.
            t.printStackTrace();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);

            try {
                JOptionPane.showMessageDialog(null,
                        "Error starting up: " + t.toString() + ", please report this to technical support");
                JOptionPane.showMessageDialog(null, "More details for tech support: " + sw.toString());
            } catch (Throwable tt) {}

        }

    }

}
