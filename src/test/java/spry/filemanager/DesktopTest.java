/*
 * Tests the desktop program through the StdfFileManager singleton: its window, data stores, scan
 * children, CSV conversion, file listener and database switching. The tests run in a fixed order
 * and share the singleton and a static temporary folder. Test 2 adds a "store" folder and reads
 * its file into LOT1, and test 5 removes that store and expects LOT1 to go. waitFor, rows and
 * hasLot are static so the other test classes in this package reuse them.
 */
package spry.filemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.google.common.collect.ImmutableList;

import spry.input.DataFile;
import spry.input.TestStdf;
import spry.model.tables.LotInsertionTableModel;
import spry.model.tables.StatSummaryTableModel;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseUtils;
import spry.qlc.model.FileStore;
import spry.server.ConnectClient;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.RemoteProcessRunner;

/**
 * The desktop program as StdfFileManager joins its parts: stores, the background loop, the scan
 * children, the file listener and the database location.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DesktopTest {
	/**
	 * Static, so test 5 can find the "store" folder that test 2 made.
	 */
	@TempDir
	static File dir;

	/**
	 * Polls up to 300 times at 100 ms, about 30 seconds, then checks once more inside the
	 * assertion, with what as the message. The supplier runs at least twice even when it is true
	 * at once, so it must be safe to call again.
	 */
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(done.getAsBoolean(), what);
	}

	/**
	 * Looked up on each call, so it always returns the store list's current file model.
	 */
	static LotInsertionTableModel rows() {
		return StdfFileManager.getInstance().storeList.getFileTableModel();
	}

	/**
	 * Scans column 1, which holds the lot. equals is called on the argument, so null cells are
	 * fine.
	 */
	static boolean hasLot(String lot) {
		for (int i = 0; i < rows().getRowCount(); i++)
			if (lot.equals(rows().getValueAt(i, 1)))
				return true;
		return false;
	}

	@Test
	@Order(1)
	void withoutSerialNothingStartsAndTheWindowShowsStoresAndDashboard() throws Exception {
		// The licence check must fail in the test setting; the rest of the tests depend on that.
		assertFalse(StdfFileManager.verifyLicense());
		if (GraphicsEnvironment.isHeadless())
			return;
		// A one-element array lets the lambda on the event thread hand the frame back to the test.
		JFrame[] frame = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> frame[0] = QuickLoadCentralUI.create());
		assertTrue(frame[0].isShowing());
		// The window's first component is a split pane, with the stores table on top and the
		// dashboard below.
		JSplitPane split = (JSplitPane) frame[0].getContentPane().getComponent(0);
		JTable stores = (JTable) ((JScrollPane) split.getTopComponent()).getViewport().getView();
		JTable dashboard = (JTable) ((JScrollPane) split.getBottomComponent()).getViewport().getView();
		assertEquals(StdfFileManager.getInstance().storeList, stores.getModel());
		assertTrue(dashboard.getModel() instanceof LotDashboardTableModel);
		frame[0].dispose();
	}

	/**
	 * Adding a store records it in the database. The background loop then finds the file in the
	 * sub-folder, and the scan child fails it, so the file becomes one to ignore and no LOT1 row
	 * appears. Reading it in this process afterwards brings LOT1, program PROG1 and four
	 * statistics rows.
	 */
	@Test
	@Order(2)
	void storeFilesAreQueuedAndReadBehindTheLicence() throws Exception {
		File store = new File(dir, "store");
		new File(store, "sub").mkdirs();
		File stdf = TestStdf.write(new File(store, "sub/a.stdf"), ByteOrder.LITTLE_ENDIAN);
		DataStoreList storeList = StdfFileManager.getInstance().storeList;
		storeList.addStores(ImmutableList.of(store));
		assertTrue(StdfFileManager.getInstance().getDaoManager().getFileStoreDao().getAll().contains(new FileStore(store)));
		// the scan child refuses without a licence, so the file is marked bad
		waitFor("file marked bad", () -> {
			try {
				return DataStoreFileList.getInstance().canIgnoreFile(stdf) && !hasLot("LOT1");
			} catch (Exception e) {
				return false;
			}
		});
		assertTrue(StdfScan.scanFiles(new String[] { stdf.getPath() }, false, false));
		File json = new File(System.getProperty("user.home"), "qc/json/a.stdf.json");
		StdfScanClient.readJsonFile(json, stdf);
		storeList.reload();
		assertTrue(hasLot("LOT1"));
		assertFalse(StdfFileManager.getInstance().getDaoManager().getProgramDao().get("PROG1").isEmpty());
		StatSummaryTableModel stats = StatSummaryTableModel.loadForFiles(ImmutableList.of(new DataFile(stdf)), false, false);
		assertEquals(4, stats.getRowCount());
	}

	/**
	 * With the CSV option on, a CSV file dropped in a store is converted. The test waits for the
	 * w.csv_processed marker, then expects generated_stdf/w.stdf. The option is turned off again
	 * for later tests.
	 */
	@Test
	@Order(3)
	void csvInAStoreBecomesStdf() throws Exception {
		NewOptionsManager.getInstance().setOption(DataStoreList.WATCH_FOR_CSV, Boolean.TRUE);
		File store = new File(dir, "csvstore");
		store.mkdirs();
		// A header row plus one row per die; the header names the test and its unit.
		Files.write(new File(store, "w.csv").toPath(), List.of("WAFER,X,Y,VTH [V]", "W1,0,0,1.5", "W1,1,0,1.6"));
		StdfFileManager.getInstance().storeList.addStores(ImmutableList.of(store));
		waitFor("csv converted", () -> new File(store, "w.csv_processed").exists());
		assertTrue(new File(store, "generated_stdf/w.stdf").exists());
		NewOptionsManager.getInstance().setOption(DataStoreList.WATCH_FOR_CSV, Boolean.FALSE);
	}

	/**
	 * Each of the three child programs must exit with 2, and the test counts one log line per
	 * child. DBStdfScan.readInSubProcess still succeeds, reading in this process. That path stores
	 * detailed statistics, unlike scanFiles in DashboardTest test 5.
	 */
	@Test
	@Order(4)
	void scanChildrenRefuseWithoutLicenceAndDbScanFallsBackInProcess() throws Exception {
		File stdf = TestStdf.write(new File(dir, "b.stdf"), ByteOrder.BIG_ENDIAN);
		List<String> lines = new ArrayList<>();
		Logger logger = Logger.getLogger("spry.test.children");
		// Collects every message on this logger, so the exit lines can be counted.
		logger.addHandler(new Handler() {
			public void publish(LogRecord r) { lines.add(r.getMessage()); }
			public void flush() {}
			public void close() {}
		});
		for (Class<?> main : List.of(StdfScan.class, DBStdfScan.class, QLCChartRunner.class))
			assertFalse(RemoteProcessRunner.runRemoteProcess(main.getName(), List.of(stdf.getPath()), logger));
		assertEquals(3, lines.stream().filter(l -> l.endsWith("exited with 2")).count());
		assertTrue(DBStdfScan.readInSubProcess(List.of(stdf)));
		StatSummaryTableModel stats = StatSummaryTableModel.loadForFiles(ImmutableList.of(new DataFile(stdf)), false, false);
		assertTrue(stats.hasDetailedStats());
		assertEquals(4, stats.getRowCount());
	}

	/**
	 * Removing test 2's store must take away its row and the LOT1 rows from its file.
	 */
	@Test
	@Order(5)
	void removingAStoreTakesItsRowsOff() throws Exception {
		DataStoreList storeList = StdfFileManager.getInstance().storeList;
		int before = storeList.getRowCount();
		// Turns the distance from the end back into a row index: with 3 rows and the store at row
		// 1, indexFromEnd gives 1, and 3 - 1 - 1 = 1.
		storeList.removeStore(storeList.getRowCount() - 1 - indexFromEnd(new File(dir, "store")));
		waitFor("store removed", () -> storeList.getRowCount() == before - 1 && !hasLot("LOT1"));
	}

	/**
	 * Returns how far the store's row is from the last row, or -1 when there is none.
	 */
	private static int indexFromEnd(File store) {
		DataStoreList storeList = StdfFileManager.getInstance().storeList;
		for (int i = 0; i < storeList.getRowCount(); i++)
			if (storeList.getRowUnit(i).equals(new FileStore(store)))
				return storeList.getRowCount() - 1 - i;
		return -1;
	}

	/**
	 * Turning the listener on registers server_incoming under the app folder as a store. A file
	 * sent with ConnectClient to port 26094 must arrive there. After the listener is turned off,
	 * the same port must refuse connections.
	 */
	@Test
	@Order(6)
	void fileListenerReceivesIntoAStore() throws Exception {
		StdfFileManager manager = StdfFileManager.getInstance();
		File incoming = new File(FileUtils.getAppDir(), "server_incoming");
		manager.enableFileListener();
		assertTrue(manager.getDaoManager().getFileStoreDao().getAll().contains(new FileStore(incoming)));
		File note = new File(dir, "note.txt");
		Files.write(note.toPath(), List.of("hello"));
		Thread.sleep(500);
		ConnectClient.main(new String[] { "localhost", "26094", "OVERWRITE", note.getPath() });
		waitFor("file received", () -> new File(incoming, "note.txt").length() > 0);
		manager.disableFileListener();
		Thread.sleep(500);
		try (Socket s = new Socket("localhost", 26094)) {
			// Reached only if the connection opened, and then it fails the test.
			assertFalse(true, "server still listening");
		} catch (ConnectException expected) {
		}
	}

	/**
	 * Pointing DatabaseLoc at a new file must empty both tables and create the datastorefile table
	 * there. The finally block restores the old setting even on failure, and the stores must then
	 * come back.
	 */
	@Test
	@Order(7)
	void newDatabaseLocationReloadsStoresAndDashboard() throws Exception {
		DataStoreList storeList = StdfFileManager.getInstance().storeList;
		Preferences prefs = Preferences.userNodeForPackage(DatabaseConnectionManager.class);
		String old = prefs.get("DatabaseLoc", null);
		assertTrue(storeList.getRowCount() > 0);
		prefs.put("DatabaseLoc", new File(dir, "other.db").getPath());
		try {
			waitFor("empty database shown", () -> storeList.getRowCount() == 0 && rows().getRowCount() == 0);
			assertTrue(DatabaseUtils.tableExists("datastorefile"));
		} finally {
			if (old == null)
				prefs.remove("DatabaseLoc");
			else
				prefs.put("DatabaseLoc", old);
		}
		waitFor("first database back", () -> storeList.getRowCount() > 0);
	}
}
