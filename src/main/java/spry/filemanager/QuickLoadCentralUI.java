/*
 * Builds the main window in one static create call: the shared store list feeds the upper table,
 * the dashboard works with the lower one, and each menu item is a lambda over the manager, the
 * dashboard, the report runner or the options manager. Actions run on the Swing event thread when
 * an item is chosen, and checkbox items pass their new state. A listener on the manager reloads
 * the store list when background work finishes. The licence dialog stands apart and uses no frame.
 */
package spry.filemanager;

import java.awt.BorderLayout;
import java.math.BigInteger;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import spry.input.DataFile;
import spry.model.tables.StatSummaryTableModel;
import spry.model.util.license.LicenseChecker;
import spry.output.DatabaseConnectionManager;
import spry.util.NewOptionsManager;

/**
 * The main window: the data store list above the lot dashboard, and a menu bar whose items call
 * the store list, the dashboard, the report runner and the file manager.
 */
class QuickLoadCentralUI {

	static JFrame create() {
		StdfFileManager manager = StdfFileManager.getInstance();
		DataStoreList storeList = manager.storeList;
		JFrame frame = new JFrame(StdfFileManager.app + " " + manager.getVersion());
		JTable storeTable = new JTable(storeList);
		JTable fileTable = new JTable();
		// The dashboard gets the still empty lower table and the same store list the upper table
		// shows.
		AnalysisDashboard dashboard = new AnalysisDashboard(storeList, fileTable);
		// invokeLater moves the reload onto the event thread, whatever thread calls the listener.
		manager.sbp.addListener(() -> SwingUtilities.invokeLater(storeList::reload));

		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		addItem(fileMenu, "Add Data Stores...", () -> DataStoreSearch.chooseNewStore(storeList));
		// getSelectedRow gives -1 when no row is selected, and that -1 is passed on as it is.
		addItem(fileMenu, "Remove Selected Data Store", () -> storeList.removeStore(storeTable.getSelectedRow()));
		addItem(fileMenu, "Export Dashboard...", dashboard::exportDashboard);
		addItem(fileMenu, "Choose Database File...", () -> chooseDatabase(frame));
		addItem(fileMenu, "Exit", () -> System.exit(0));
		menuBar.add(fileMenu);

		JMenu editMenu = new JMenu("Edit");
		// makeFileList runs at click time, so each new editor sees the dashboard's files at that
		// moment.
		addItem(editMenu, "Edit Lot Attributes...", () -> new LotAttributeEditor(dashboard.makeFileList(), storeList, dashboard).run());
		addItem(editMenu, "Add File Comment...", () -> LotAttributeEditor.addFileComment(dashboard));
		addItem(editMenu, "Recreate Reports", dashboard::recreateReports);
		menuBar.add(editMenu);

		ReportRunner runner = ReportRunner.getReportRunner();
		JMenu reportMenu = new JMenu("Reports");
		JMenu runMenu = new JMenu("Run Report");
		for (String name : ReportRunner.knownExtracts) {
			// name is fixed per loop pass, so each item starts its own report on a new thread.
			addItem(runMenu, name, () -> QLCChartRunner.startOnNewThread(name, dashboard.makeFileList()));
		}
		reportMenu.add(runMenu);
		addItem(reportMenu, "Show Statistics", () -> showStatistics(frame, manager, dashboard.makeFileList()));
		JMenu batchMenu = new JMenu("Batch Reports");
		for (String name : ReportRunner.knownExtracts) {
			// Read once while the menu is built; a report is ticked if it is in either the lot or
			// the sublot list.
			boolean on = runner.getLotLevelReports().contains(name) || runner.getSubLotLevelReports().contains(name);
			addCheck(batchMenu, name, on, state -> runner.setReportState(name, state));
		}
		batchMenu.addSeparator();
		addCheck(batchMenu, "CSV Output", runner.isGenerateCsvFiles(), runner::setGenerateCsvFiles);
		addCheck(batchMenu, "JSL Output", runner.isGenerateJslFiles(), runner::setGenerateJslFiles);
		addCheck(batchMenu, "TDTF Output", runner.isGenerateTdtfFiles(), runner::setGenerateTdtfFiles);
		addCheck(batchMenu, "One Output Folder", runner.isUseOneOutputDirectory(), runner::setUseOneOutputDirectory);
		reportMenu.add(batchMenu);
		addCheck(reportMenu, "Batch Processing", manager.getBatchProcessingEnabled(), manager::setBatchProcessingEnabled);
		menuBar.add(reportMenu);

		JMenu optionsMenu = new JMenu("Options");
		// Always starts unticked, whatever the manager's listener state is.
		addCheck(optionsMenu, "Receive Files From Network", false, on -> {
			if (on)
				manager.enableFileListener();
			else
				manager.disableFileListener();
		});
		NewOptionsManager om = NewOptionsManager.getInstance();
		// One checkbox per boolean option, ticked from the option's current value.
		for (String name : om.getBooleanOptions()) {
			addCheck(optionsMenu, name, om.optionIsTrue(name), on -> om.setOption(name, on));
		}
		menuBar.add(optionsMenu);

		JMenu helpMenu = new JMenu("Help");
		addItem(helpMenu, "About", () -> JOptionPane.showMessageDialog(frame, manager.getAboutString()));
		menuBar.add(helpMenu);

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(storeTable), new JScrollPane(fileTable));
		// The upper pane gets 120 pixels; the file table takes the rest.
		split.setDividerLocation(120);
		frame.setJMenuBar(menuBar);
		frame.getContentPane().add(split, BorderLayout.CENTER);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(1200, 700);
		frame.setVisible(true);
		return frame;
	}

	private static void addItem(JMenu menu, String text, Runnable action) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(e -> action.run());
		menu.add(item);
	}

	private static void addCheck(JMenu menu, String text, boolean selected, Consumer<Boolean> action) {
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(text, selected);
		// isSelected is read after the toggle, so the action gets the new state.
		item.addActionListener(e -> action.accept(item.isSelected()));
		menu.add(item);
	}

	private static void chooseDatabase(JFrame frame) {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Choose Database File");
		// A save dialog allows a file that does not exist yet; cancelling leaves the stored
		// location unchanged.
		if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
			Preferences.userNodeForPackage(DatabaseConnectionManager.class).put("DatabaseLoc", chooser.getSelectedFile().getAbsolutePath());
		}
	}

	private static void showStatistics(JFrame frame, StdfFileManager manager, List<DataFile> files) {
		StatSummaryTableModel model = manager.getStatsModel(files);
		// A null model means no statistics, and no dialog is shown.
		if (model != null) {
			JOptionPane.showMessageDialog(frame, new JScrollPane(new JTable(model)), "Statistics", JOptionPane.PLAIN_MESSAGE);
		}
	}

	/**
	 * Says the licence is missing or invalid and asks for a serial number; one that validation
	 * accepts is stored and true returned.
	 */
	static boolean showLicenseErrorDialog(Function<BigInteger, Boolean> validation) {
		String entered = JOptionPane.showInputDialog(null,
				"The licence of " + StdfFileManager.app + " is missing or invalid. Enter a serial number:");
		try {
			// Surrounding spaces are trimmed, so " 12345 " gives 12345; a cancelled dialog gives
			// null, and text that is not a whole number throws.
			BigInteger serial = entered == null ? null : new BigInteger(entered.trim());
			if (serial != null && validation.apply(serial)) {
				LicenseChecker.saveSerialNumber(StdfFileManager.appNameForLicense, serial);
				return true;
			}
		} catch (NumberFormatException nfe) {
		}
		// Reached on cancel, on text that is not a number, and on a serial the validation refuses.
		JOptionPane.showMessageDialog(null, "The serial number is not valid.");
		return false;
	}
}
