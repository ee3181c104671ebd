/*
 * Runs the main window's menu actions against two sample STDF files, in a temporary database
 * chosen through preferences. The tests run in a fixed order and share static state, so each one
 * builds on the last. Test 4 renames d2's lot to LOT2, and tests 9 and 10 rely on that. Test 8
 * turns batch processing off, test 10 relies on that too, and the reports test 8 makes are what
 * test 9 lists. Dialogs are opened on worker threads and answered from the test thread by walking
 * the on-screen windows. The main method is a separate child entry point, which test 10 runs
 * through RemoteProcessRunner.
 */
package spry.filemanager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static spry.filemanager.DesktopTest.rows;
import static spry.filemanager.DesktopTest.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableRowSorter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import spry.input.DataFile;
import spry.input.TestStdf;
import spry.model.LotInsertion;
import spry.model.tables.LotInsertionTableModel;
import spry.model.tables.StatSummaryTableModel;
import spry.output.DatabaseConnectionManager;
import spry.stdf.converter.ChartRunner;
import spry.ui.util.FilteredTableModel;
import spry.util.NewOptionsManager;
import spry.util.RemoteProcessRunner;

/**
 * The main window's menu actions on two lots read behind the licence, in a database of their own.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DashboardTest {
	/**
	 * Static, so one folder serves every test: the database, the STDF files, the report list and
	 * the store folder.
	 */
	@TempDir
	static File dir;
	/**
	 * Set in loadTwoFiles; tests use its storeList and its batch-processing switch.
	 */
	static StdfFileManager manager;
	/**
	 * Tests 7 and 8 change its report states, TDTF output and output-folder mode; restore switches
	 * the states and TDTF back off.
	 */
	static ReportRunner runner = ReportRunner.getReportRunner();
	/**
	 * Writing its "DatabaseLoc" key moves the program to another database file; useDb waits for
	 * the change to be announced.
	 */
	static Preferences dbPrefs = Preferences.userNodeForPackage(DatabaseConnectionManager.class);
	/**
	 * Counts database-change events since loadTwoFiles registered its listener; useDb compares the
	 * count before and after a write.
	 */
	static AtomicInteger dbChanges = new AtomicInteger();
	/**
	 * The location in use before the tests, or null when the key was unset; restore puts it back.
	 */
	static String oldDb;
	/**
	 * The table the dashboard draws into; tests read its model, its sorter and its renderers.
	 */
	static JTable table = new JTable();
	static AnalysisDashboard dashboard;
	/**
	 * d1 is written little-endian and d2 big-endian; both hold the sample data, so both start as
	 * LOT1.
	 */
	static File d1, d2;

	/** Child: exits 0 when the program starts with no background loop. */
	public static void main(String[] args) throws Exception {
		// Exits 1 if any thread's stack has a frame whose class name starts with
		// StdfBackgroundProcessor's name, so its nested classes count too. Test 10 runs this in a
		// new program after turning batch processing off, so exit 0 shows the setting carried
		// over.
		StdfFileManager.getInstance();
		// Gives anything that getInstance starts a second to show up in the stack traces.
		Thread.sleep(1000);
		System.exit(Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.anyMatch(e -> e.getClassName().startsWith(StdfBackgroundProcessor.class.getName())) ? 1 : 0);
	}

	/**
	 * Runs once before the ordered tests. It moves to a fresh database, reads both files in this
	 * process and builds the dashboard over them.
	 */
	@BeforeAll
	static void loadTwoFiles() throws Exception {
		manager = StdfFileManager.getInstance();
		// Registered before useDb, or the wait inside useDb would never see the count rise.
		DatabaseConnectionManager.getInstance().addDbChangeListener(e -> dbChanges.incrementAndGet());
		// Read before the first write, so restore can return to the user's own setting.
		oldDb = dbPrefs.get("DatabaseLoc", null);
		useDb(new File(dir, "dash.db").getPath());
		d1 = read(TestStdf.write(new File(dir, "d1.stdf"), ByteOrder.LITTLE_ENDIAN));
		d2 = read(TestStdf.write(new File(dir, "d2.stdf"), ByteOrder.BIG_ENDIAN));
		// Built only after both reads, so its first view already holds both files.
		dashboard = new AnalysisDashboard(manager.storeList, table);
	}

	/**
	 * Undoes what the tests leave behind: both report states and TDTF output off, batch processing
	 * back on after test 8 stopped it, and the old database location back in place.
	 */
	@AfterAll
	static void restore() throws Exception {
		runner.setReportState("Bin Count Pareto", false);
		runner.setReportState("File Summary", false);
		runner.setGenerateTdtfFiles(false);
		manager.setBatchProcessingEnabled(true);
		useDb(oldDb);
	}

	/**
	 * A null location removes the key rather than storing null. The call then blocks until a
	 * change event arrives, polling for up to about 30 seconds.
	 */
	static void useDb(String loc) throws Exception {
		// Taken before the write, so an event that fires at once still counts as new.
		int before = dbChanges.get();
		if (loc == null)
			dbPrefs.remove("DatabaseLoc");
		else
			dbPrefs.put("DatabaseLoc", loc);
		waitFor("database changed", () -> dbChanges.get() > before);
	}

	/**
	 * Reads a file the way the test needs it, in this process rather than through the scan child.
	 * The scan writes a JSON file under ~/qc/json named after the STDF file, that JSON is loaded,
	 * and storeList is reloaded so the file's rows appear. The same file is returned, so the call
	 * can wrap TestStdf.write.
	 */
	static File read(File stdf) {
		assertTrue(StdfScan.scanFiles(new String[] { stdf.getPath() }, false, false));
		StdfScanClient.readJsonFile(new File(System.getProperty("user.home"), "qc/json/" + stdf.getName() + ".json"), stdf);
		manager.storeList.reload();
		return stdf;
	}

	/**
	 * The model row of the file in the store list's table, or -1 when it has none, as test 4
	 * checks.
	 */
	static int row(File f) {
		return rows().getRowForFile(f);
	}

	/**
	 * A set, so the order and any repeats in makeFileList's result don't affect the comparisons.
	 */
	static Set<File> files(List<DataFile> list) {
		return list.stream().map(DataFile::getSourceFile).collect(Collectors.toSet());
	}

	/**
	 * Depth-first walk that adds a component before its children, so the list is in pre-order. It
	 * returns the list it was given, which lets callers chain get(0).
	 */
	static <T> List<T> all(Component c, Class<T> type, List<T> found) {
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				all(k, type, found);
		return found;
	}

	/** The first component of the type in a window on screen. */
	static <T> T find(Class<T> type) throws Exception {
		// Only the poll that succeeds adds anything, so the list holds the first hit in window
		// order, then in pre-order.
		List<T> found = new ArrayList<>();
		waitFor(type.getSimpleName() + " shown", () -> {
			for (Window w : Window.getWindows())
				if (w.isShowing())
					all(w, type, found);
			return !found.isEmpty();
		});
		return found.get(0);
	}

	/** Checks the message on screen, types the answer if one is given and presses the first button. */
	static void answer(String message, String input) throws Exception {
		JOptionPane pane = find(JOptionPane.class);
		assertEquals(message, pane.getMessage());
		// Swing components are changed only on the event dispatch thread; invokeAndWait returns
		// once the click has run.
		SwingUtilities.invokeAndWait(() -> {
			if (input != null)
				all(pane, JTextField.class, new ArrayList<>()).get(0).setText(input);
			all(pane, JButton.class, new ArrayList<>()).get(0).doClick();
		});
	}

	/**
	 * Checks that the dashboard's file list follows what is visible. While only d2's row is shown,
	 * ticking d1 leaves the list at just d2. Once the filter is cleared with null, the selection
	 * of d2 plus the tick on d1 yield both files.
	 */
	@Test
	@Order(1)
	void dashboardsFilterListFilesAndSwitch() {
		// The map keys a column to a pattern; column 6 is the one that holds the file path.
		dashboard.redrawFileTable(Map.of(6, "d2.st"));
		assertEquals(1, table.getRowCount());
		assertSame(table.getModel(), table.getRowSorter().getModel());
		table.setRowSelectionInterval(0, 0);
		rows().setValue(Boolean.TRUE, row(d1), 0);
		assertEquals(Set.of(d2), files(dashboard.makeFileList()));
		dashboard.redrawFileTable(null);
		int v = table.convertRowIndexToView(row(d2));
		table.setRowSelectionInterval(v, v);
		assertEquals(Set.of(d1, d2), files(dashboard.makeFileList()));
		// Unticks and clears the selection so the later tests start with nothing chosen.
		rows().setValue(Boolean.FALSE, row(d1), 0);
		table.clearSelection();

		// A sorter over the raw model tests PathComparer on its own: the regex on column 6 lets
		// only d1's path through.
		TableRowSorter<LotInsertionTableModel> sorter = new TableRowSorter<>(rows());
		sorter.setRowFilter(new PathComparer(Map.of(6, ".*/d1\\.stdf")));
		assertEquals(1, sorter.getViewRowCount());
		assertEquals(row(d1), sorter.convertRowIndexToModel(0));

		// Switching the option swaps the table's model for the per-file one, with 17 columns. Cell
		// (0, 12) is rendered as the text 75.0%.
		NewOptionsManager.getInstance().setOption(AnalysisDashboard.USE_FILE_DASHBOARD, Boolean.TRUE);
		assertTrue(table.getModel() instanceof FilteredTableModel);
		assertEquals(17, table.getColumnCount());
		assertEquals("Wafer", table.getColumnName(5));
		assertEquals("75.0%", ((JLabel) table.prepareRenderer(table.getCellRenderer(0, 12), 0, 12)).getText());
		// Back in the lot view, cells 2, 5 and 8 are String[] pairs. The view index is looked up
		// again because the rows are sorted.
		NewOptionsManager.getInstance().setOption(AnalysisDashboard.USE_FILE_DASHBOARD, Boolean.FALSE);
		assertTrue(table.getModel() instanceof LotDashboardTableModel);
		v = table.convertRowIndexToView(row(d1));
		assertArrayEquals(new String[] { "PROG1", "REV1" }, (String[]) table.getValueAt(v, 2));
		assertArrayEquals(new String[] { "FT1", "25" }, (String[]) table.getValueAt(v, 5));
		assertArrayEquals(new String[] { "HANDLER1", "CARD1" }, (String[]) table.getValueAt(v, 8));
	}

	/**
	 * Needs a screen for the file chooser and message box; headless runs skip it.
	 */
	@Test
	@Order(2)
	void exportDashboardWritesTheTableAsCsv() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		File out = new File(dir, "dashboard.csv");
		// exportDashboard blocks on its chooser and its message, so it runs on its own thread
		// while this thread drives both dialogs.
		Thread t = new Thread(dashboard::exportDashboard);
		t.start();
		JFileChooser chooser = find(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(out);
			chooser.approveSelection();
		});
		// The export thread shows this confirmation after writing, so it is joined only after the
		// message is dismissed.
		answer("Exported dashboard to " + out.getAbsolutePath(), null);
		t.join();
		List<String> lines = Files.readAllLines(out.toPath());
		// The header line plus one row per lot. String[] cells such as {PROG1, REV1} are written
		// as one quoted, comma-joined field.
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).startsWith("Use File,Part Type,Program/Rev,Lotid,Sublotid,TC/Temp"));
		assertTrue(lines.get(1).startsWith("false,PART1,\"PROG1,REV1\",LOT1,SUB1,\"FT1,25\",FLOW1,\"NODE1,OP1\""));
	}

	/**
	 * Adds a comment to the ticked file. A second, cancelled prompt must leave it unchanged, and a
	 * model freshly loaded from the database must still show it in column 19.
	 */
	@Test
	@Order(3)
	void fileCommentIsStoredAndSurvivesAReload() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		rows().setValue(Boolean.TRUE, row(d1), 0);
		Thread t = new Thread(() -> LotAttributeEditor.addFileComment(dashboard));
		t.start();
		answer("New file description:", "golden lot");
		t.join();
		// a cancelled prompt keeps the comment
		t = new Thread(() -> LotAttributeEditor.addFileComment(dashboard));
		t.start();
		JOptionPane pane = find(JOptionPane.class);
		// Index 1 is the second button, which cancels the prompt.
		SwingUtilities.invokeAndWait(all(pane, JButton.class, new ArrayList<>()).get(1)::doClick);
		t.join();
		rows().setValue(Boolean.FALSE, row(d1), 0);
		// A new model that loads from the database shows the comment was stored there, not just
		// held in memory.
		LotInsertionTableModel fresh = new LotInsertionTableModel();
		fresh.loadFromDb();
		assertEquals("golden lot", fresh.getValueAt(fresh.getRowForFile(d1), 19));
	}

	/**
	 * First, with no files chosen, the editor only shows a message, so it runs on a separate
	 * thread. Then the editor for d2 opens its dialog on the event thread. Fields 0, 1 and 3 get
	 * lot, sub-lot and wafer, and the first button writes them into the file.
	 */
	@Test
	@Order(4)
	void lotAttributesAreWrittenIntoTheFilesWhichAreReadAgain() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		new Thread(new LotAttributeEditor(List.of(), manager.storeList, dashboard)::run).start();
		answer("Select some files before editing attributes", null);

		SwingUtilities.invokeAndWait(new LotAttributeEditor(List.of(new DataFile(d2)), manager.storeList, dashboard)::run);
		JDialog dialog = find(JDialog.class);
		List<JTextField> fields = all(dialog, JTextField.class, new ArrayList<>());
		fields.get(0).setText("LOT2");
		fields.get(1).setText("SUB2");
		fields.get(3).setText("W2");
		SwingUtilities.invokeAndWait(all(dialog, JButton.class, new ArrayList<>()).get(0)::doClick);
		// the scan child refuses without a licence: the rows are gone until the file is read again
		assertEquals(-1, row(d2));
		read(d2);
		Object[] expected = { "LOT2", "SUB2", "W2", "PART1", "FT1" };
		// Columns for lot, sub-lot, wafer, part type and test code. The last two keep their old
		// values PART1 and FT1.
		int[] cols = { 1, 2, 33, 9, 15 };
		for (int i = 0; i < cols.length; i++)
			assertEquals(expected[i], rows().getValueAt(row(d2), cols[i]));
		// the lot view sorts by part type, program/rev and lot at each switch, whatever the cells' identities
		for (int i = 0; i < 10; i++) {
			// Both files share PART1 and PROG1/REV1, so the lot decides the order: LOT1 sorts
			// before LOT2 and must be in row 0 after every switch.
			NewOptionsManager.getInstance().setOption(AnalysisDashboard.USE_FILE_DASHBOARD, Boolean.TRUE);
			NewOptionsManager.getInstance().setOption(AnalysisDashboard.USE_FILE_DASHBOARD, Boolean.FALSE);
			assertEquals("LOT1", table.getValueAt(0, 3));
		}
	}

	/**
	 * d1 was read through scanFiles, which the first assertion shows stored only counts.
	 * getStatsModel must still give detailed values, which it computes from the file.
	 */
	@Test
	@Order(5)
	void statisticsAreComputedFromTheFilesWhenOnlyCountsAreStored() throws Exception {
		List<DataFile> files = List.of(new DataFile(d1));
		assertFalse(StatSummaryTableModel.loadForFiles(files, false, false).hasDetailedStats());
		StatSummaryTableModel stats = manager.getStatsModel(files);
		for (int r = 0; r < stats.getRowCount(); r++)
			if (stats.getValueAt(r, 2).equals(1) && stats.getValueAt(r, 3).equals(100L))
				assertEquals(1.35, ((Number) stats.getValueAt(r, 10)).doubleValue(), 1e-6);
		assertEquals(4, stats.getRowCount());
	}

	/**
	 * The about text must hold the version, the database that useDb chose, the running Java
	 * version and the licence state, which is Unknown here.
	 */
	@Test
	@Order(6)
	void aboutNamesVersionDatabaseJavaAndLicence() {
		String about = manager.getAboutString();
		for (String part : List.of("version " + manager.getVersion(), "Current database " + new File(dir, "dash.db"),
				"Java version: " + System.getProperty("java.version"), "License Unknown"))
			assertTrue(about.contains(part), part);
	}

	/**
	 * With no files, the report only shows a message. With d1, the child process returns false.
	 * Run in this process from a list file, the same report writes its CSV into
	 * reportBaseDirectory.
	 */
	@Test
	@Order(7)
	void runReportAsksForFilesAndItsChildRefusesWithoutLicence() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		QLCChartRunner.startOnNewThread("File Summary", List.of());
		answer("Select some files before running a report", null);
		assertFalse(QLCChartRunner.makeInSubProcess(List.of(new DataFile(d1)), "File Summary"));
		File list = new File(dir, "list.txt");
		// The list file holds one input path per line; here it holds d1 only.
		Files.write(list.toPath(), List.of(d1.getPath()));
		ChartRunner.processCommandLine(new String[] { "-report", "File Summary", "-inputfiles", list.getPath() }, -247);
		assertTrue(new File(runner.reportBaseDirectory, "d1.stdf_File_Summary.csv").length() > 0);
	}

	@Test
	@Order(8)
	void batchReportsAreMadeOncePerLotAndFile() throws Exception {
		// the background loop, stopped, makes no reports meanwhile
		manager.setBatchProcessingEnabled(false);
		Thread.sleep(500);
		runner.setReportState("Bin Count Pareto", true);
		runner.setReportState("File Summary", true);
		runner.setGenerateTdtfFiles(true);
		// a scan with sub-lot reports set makes them from the file it reads
		assertTrue(StdfScan.scanFiles(new String[] { d1.getPath() }, false, false));
		assertTrue(new File(runner.getLotDir("LOT1"), "csv/d1.stdf_File_Summary.csv").length() > 0);
		// two lots, each: its lot report and its file's report, as csv, jsl and tdtf, less the scan's three
		assertEquals(9, runner.runReports(rows()));
		// Deleting a report that was already made, then running again, makes nothing. This shows
		// runReports remembers what it has made rather than checking the disk.
		File pareto = new File(runner.getLotDir("LOT1"), "csv/LOT1_Bin_Count_Pareto.csv");
		for (String name : List.of("jsl/d2.stdf_File_Summary.jsl", "tdtf/d2.stdf_tdtf.tdtf"))
			assertTrue(new File(runner.getLotDir("LOT2"), name).length() > 0, name);
		assertTrue(pareto.delete());
		assertEquals(0, runner.runReports(rows()));
		assertFalse(pareto.exists());

		// In one output folder an ad hoc report goes into reportBaseDirectory, not the lot's
		// folder. The mode is switched back at once so the lot folders stay in use.
		runner.setUseOneOutputDirectory(true);
		File adhoc = runner.makeAdhocReport("LOT1", List.of(new DataFile(d1)), "csv", "Results by Test");
		runner.setUseOneOutputDirectory(false);
		assertEquals(new File(runner.reportBaseDirectory, "d1.stdf_Results_by_Test.csv"), adhoc);
		assertTrue(adhoc.length() > 0);
	}

	/**
	 * Each row of the extract table holds the report's folder, its file name, its report type, and
	 * the lot and sub-lot of its file. The type comes from the name, so
	 * d1.stdf_Results_by_Test.csv reads as "Results by Test". The lot is LOT2 for d2 because of
	 * test 4.
	 */
	@Test
	@Order(9)
	void extractTableShowsEachReportsTypeLotAndSublot() {
		File jsl = new File(runner.getLotDir("LOT2"), "jsl/d2.stdf_File_Summary.jsl");
		File csv = new File(runner.reportBaseDirectory, "d1.stdf_Results_by_Test.csv");
		// The TreeMap orders the two reports by File, so the row order matches the expected list.
		Map<File, LotInsertion> reports = new TreeMap<>(Map.of(jsl, rows().getRowUnit(row(d2)), csv, rows().getRowUnit(row(d1))));
		LotExtractTableModel model = new LotExtractTableModel(reports);
		List<Object> cells = new ArrayList<>();
		for (int r = 0; r < model.getRowCount(); r++)
			for (int c = 0; c < model.getColumnCount(); c++)
				cells.add(model.getValueAt(r, c));
		assertEquals(List.of(jsl.getParent(), jsl.getName(), "File Summary", "LOT2", "SUB2",
				csv.getParent(), csv.getName(), "Results by Test", "LOT1", "SUB1"), cells);
	}

	@Test
	@Order(10)
	void recreatedReportsAndNewFilesWaitUntilBatchProcessingIsOn() throws Exception {
		// batch processing is still off from the batch reports test, and stays off in a new program
		Preferences.userNodeForPackage(StdfFileManager.class).flush();
		// True only if the child's main exits 0, meaning no background loop started.
		assertTrue(RemoteProcessRunner.runRemoteProcess(DashboardTest.class.getName(), List.of(), Logger.getLogger("spry.test")));
		File lot1 = runner.getLotDir("LOT1");
		rows().setValue(Boolean.TRUE, row(d1), 0);
		// in one output folder only the lot's reports are deleted and forgotten, to be made again
		runner.setUseOneOutputDirectory(true);
		dashboard.recreateReports();
		// In one folder, only LOT1's two reports are forgotten, Bin Count Pareto and d1's File
		// Summary. Each comes in csv, jsl and tdtf, so 2 × 3 = 6 are made again.
		assertEquals(6, runner.runReports(rows()));
		runner.setUseOneOutputDirectory(false);
		// Outside one-folder mode, recreating deletes LOT1's whole lot folder, while LOT2's folder
		// stays.
		dashboard.recreateReports();
		rows().setValue(Boolean.FALSE, row(d1), 0);
		assertFalse(lot1.exists());
		assertTrue(runner.getLotDir("LOT2").exists());
		File store = new File(dir, "store");
		store.mkdirs();
		File d3 = TestStdf.write(new File(store, "d3.stdf"), ByteOrder.LITTLE_ENDIAN);
		manager.storeList.addStores(List.of(store));
		// Seven seconds with batch processing off: the lot folder must not come back, and the new
		// file d3 must not have been tried yet.
		Thread.sleep(7000);
		assertFalse(lot1.exists());
		assertFalse(DataStoreFileList.getInstance().canIgnoreFile(d3));
		manager.setBatchProcessingEnabled(true);
		// the loop offers the new file to the scan child, which refuses it without a licence
		waitFor("file tried, reports made again", () -> {
			try {
				return DataStoreFileList.getInstance().canIgnoreFile(d3)
						&& new File(lot1, "jsl/LOT1_Bin_Count_Pareto.jsl").exists();
			} catch (Exception e) {
				return false;
			}
		});
	}
}
