/*
 * Shows the store's data in one shared JTable, either one row per file or one row per lot. The
 * choice comes from an option that is read at construction and followed whenever it changes. Each
 * switch replaces the table's model, renderers and column widths; the lot view also installs a row
 * sorter. Later actions work on rows whose first model column is Boolean.TRUE or which are
 * selected: they collect source files, delete lot reports, or reapply sort keys and a row filter
 * through redrawFileTable. exportDashboard writes the model on show to a CSV file.
 */
package spry.filemanager;

import com.google.common.collect.ImmutableList;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import spry.input.DataFile;
import spry.model.LotInsertion;
import spry.output.FileExportManager;
import spry.output.TableDataStreamer;
import spry.ui.QuickEditApp;
import spry.ui.QuickEditExceptionHandler;
import spry.ui.util.ColumnResizer;
import spry.ui.util.FileTableCellRenderer;
import spry.ui.util.FilteredTableModel;
import spry.ui.util.LotTableFilter;
import spry.ui.util.MultiLineTableCellRenderer;
import spry.ui.util.NumberRenderer;
import spry.util.NewOptionsManager;
import spry.util.SortUtils;

/**
 * Logic for the analysis dashboard, shown either per file or per lot.
 */
public class AnalysisDashboard {

	/**
	 * Option name. The constructor registers it with a default of false, and the listener matches
	 * option changes against it.
	 */
	public static final String USE_FILE_DASHBOARD = "Use File-based Dashboard";

	/**
	 * Formats Date values as a day, an abbreviated month, a two-digit year and a 24-hour time. Any
	 * other value passes through unchanged. Both views install it as the table's default Date
	 * renderer.
	 */
	private TableCellRenderer dateRenderer = new DefaultTableCellRenderer() {
		DateFormat f = new SimpleDateFormat("dd-MMM-yy HH:mm");

		public Component getTableCellRendererComponent(JTable table, Object value, 
				boolean isSelected, boolean hasFocus, int row, int column) {
			if (value instanceof Date) {
				value = f.format(value);
			}
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		};
	};

	private DataStoreList storeList;

	private JTable fileTable;

	private Map<Integer, Integer> maxWidths = new HashMap<Integer, Integer>(); 

	public AnalysisDashboard(DataStoreList storeList, JTable fileTable) {
		this.storeList = storeList;
		this.fileTable = fileTable;
		
		// The option is created before it is read, so a first run, with the default of false,
		// opens the lot dashboard.
		NewOptionsManager.getInstance().createOption(USE_FILE_DASHBOARD, Boolean.FALSE, null);
		
		if (NewOptionsManager.getInstance().optionIsTrue(USE_FILE_DASHBOARD))
			enableFileDashboard();
		else 
			enableLotDashboard();
		
		// The listener hears every option change and acts only on this one. A value equal to
		// Boolean.TRUE picks the file view; any other value, false included, picks the lot view.
		// Each switch builds a new model, so the previous renderers and sorter stop applying.
		NewOptionsManager.getInstance().addListener((name, value)-> {
			if (name.equals(USE_FILE_DASHBOARD)) {
				if (value.equals(Boolean.TRUE))
					enableFileDashboard();
				else
					enableLotDashboard();
			}
		});
	}

	/**
	 * Swap to the display-per-file dashboard
	 */
	private void enableFileDashboard() {
		// Wraps the store's file model. clearColumns hides every column, so only the source
		// columns passed to showColumn below are visible.
		FilteredTableModel filteredModel = new FilteredTableModel(storeList.getFileTableModel());
		filteredModel.clearColumns();
		filteredModel.showColumn(0);
		filteredModel.showColumn(1);
		filteredModel.showColumn(2);
		filteredModel.showColumn(3);
		filteredModel.showColumn(6);
		filteredModel.showColumn(33);
		filteredModel.showColumn(9);
		filteredModel.showColumn(7);
		filteredModel.showColumn(8);
		filteredModel.showColumn(11);
		filteredModel.showColumn(12);
		filteredModel.showColumn(13);
		filteredModel.showColumn(10);
		filteredModel.showColumn(24);
		filteredModel.showColumn(16);
		filteredModel.showColumn(15);
		filteredModel.showColumn(14);
		fileTable.setModel(filteredModel);

		// Indexes 13 and 12 are view positions in the filtered model, not source column indexes.
		fileTable.getColumnModel().getColumn(13).setCellRenderer(NumberRenderer.getMetricUnitRenderer());
		fileTable.getColumnModel().getColumn(12).setCellRenderer(getYieldRenderer());

		// File cells show only the file name, without its path.
		FileTableCellRenderer ftcr = new FileTableCellRenderer();
		ftcr.setShowPath(false);
		fileTable.setDefaultRenderer(File.class, ftcr);
		fileTable.setDefaultRenderer(Date.class, dateRenderer);

		// The arguments are view column indexes for sub-lot, lot, file, program, revision, product
		// and test step. A null test step adds no width entry for that role.
		setWidths(2,
				1,
				4,
				6,
				7,
				8,
				null
				);
	}

	/**
	 * Swap to the display-per-lot dashboard.
	 */
	private void enableLotDashboard() {
		// The lot model is built over the same store model. Its columns differ from the file view,
		// so the renderer indexes below refer to the lot model's columns.
		LotDashboardTableModel model = new LotDashboardTableModel(storeList.getFileTableModel());
		fileTable.setModel(model);

		fileTable.getColumnModel().getColumn(12).setCellRenderer(getYieldRenderer());
		// getMultiLineRenderer returns a new instance, so each of these five columns gets its own
		// renderer.
		fileTable.getColumnModel().getColumn(2).setCellRenderer(getMultiLineRenderer());
		fileTable.getColumnModel().getColumn(9).setCellRenderer(getMultiLineRenderer());
		fileTable.getColumnModel().getColumn(7).setCellRenderer(getMultiLineRenderer());
		fileTable.getColumnModel().getColumn(5).setCellRenderer(getMultiLineRenderer());
		fileTable.getColumnModel().getColumn(8).setCellRenderer(getMultiLineRenderer());

		fileTable.setDefaultRenderer(Date.class, dateRenderer);

		// The store model's changes reach the table through the lot model, whose columns differ,
		// as FilteredTableModel passes them on for the file view.
		storeList.getFileTableModel().addTableModelListener(e -> model.fireTableChanged(
				new TableModelEvent(model, e.getFirstRow(), e.getLastRow(), TableModelEvent.ALL_COLUMNS, e.getType())));
		// Here the file and revision roles are null, so only sub-lot, lot, program, product and
		// test step get width caps.
		setWidths(4,
				3,
				null,
				2,
				null,
				1,
				6
				);


		TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>();
		sorter.setModel(model);
		List<RowSorter.SortKey> sortKeyList = new ArrayList<RowSorter.SortKey>();
		// Rows are sorted ascending on columns 1, 2 and 3, with column 1 as the primary key. The
		// null-last comparator is set only for keys whose column class is String.
		for (Integer key : ImmutableList.of(1, 2, 3)) {
			sortKeyList.add(new RowSorter.SortKey(key, SortOrder.ASCENDING));
			if (model.getColumnClass(key) == String.class) {
				// Case-insensitive ordering with empty values last
				sorter.setComparator(key, (Object first, Object second) -> {
					// For example, null against "a" returns 1, so the null row sorts after it.
					// "abc" against "ABD" compares ignoring case and returns a negative value.
					if (first == null) {
						if (second == null)
							return 0;
						return 1;
					}
					else if (second == null)
						return -1;

					return first.toString().compareToIgnoreCase(second.toString());
				});
			}
		}
		// Column 2, a sort key, holds string arrays and needs its comparator before the sort.
		sorter.setComparator(2, SortUtils.getStringArraySorter());
		sorter.setSortKeys(sortKeyList);
		// Column 9 is not a sort key, but it gets the array comparator for when the user sorts on
		// it.
		sorter.setComparator(9, SortUtils.getStringArraySorter());
		fileTable.setRowSorter(sorter);
	}

	/**
	 * Set column widths based on the column indexes.
	 *
	 * @param subLotCol
	 * @param lotCol
	 * @param fileCol
	 * @param programCol
	 * @param progRevCol
	 * @param productCol
	 * @param testStepCol
	 */
	private void setWidths(Integer subLotCol, Integer lotCol, Integer fileCol, Integer programCol, Integer progRevCol,
			Integer productCol, Integer testStepCol) {

		Map<Integer, Integer> maxWidths = new HashMap<Integer, Integer>();
		// Caps handed to ColumnResizer: 50 for sub-lot, test step and revision, 80 for lot and
		// product, 100 for file and 90 for program.
		maxWidths.put(subLotCol, 50);
		if (testStepCol != null)
			maxWidths.put(testStepCol, 50);
		maxWidths.put(lotCol, 80);
		if (fileCol != null) {maxWidths.put(fileCol, 100);
		}
		maxWidths.put(programCol, 90);
		if (progRevCol != null) {
			maxWidths.put(progRevCol, 50);
		}
		maxWidths.put(productCol, 80);

		ColumnResizer.adjustColumnPreferredWidths(fileTable, maxWidths);
	}

	private NumberRenderer getYieldRenderer() {
		return NumberRenderer.getYieldRenderer();
	}

	/**
	 * Creates a fresh renderer on every call rather than sharing one.
	 */
	private MultiLineTableCellRenderer getMultiLineRenderer() {
		return new MultiLineTableCellRenderer();
	}

	/**
	 * Lets the user pick a target, starting in the folder stored under "SaveDirectory", and
	 * streams the table's model as CSV. The streamer is driven in order: setOutputStream, start,
	 * outputTabularData, finish. The try-with-resources closes the stream only after finish.
	 * IOExceptions are shown in a dialog and printed; any other exception goes to the
	 * application's exception handler.
	 */
	public void exportDashboard() {
		Preferences prefs = Preferences.userNodeForPackage(QuickEditApp.class);
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(false);
		chooser.setDialogTitle("Export Dashboard");
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		chooser.setFileFilter(FileExportManager.getInstance().getFormat("CSV"));
		String dirName = prefs.get("SaveDirectory", "");
		if (dirName != null) chooser.setCurrentDirectory(new File(dirName));
		// Cancelling returns here, before the saved folder is touched.
		if ( chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return;
		try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(chooser.getSelectedFile()))) {
			TableDataStreamer streamer = FileExportManager.getInstance().getOutputFormatter("CSV");
			streamer.setOutputStream(output);
			streamer.start();
			// getModel returns the underlying model, so the sorter's order and row filter are not
			// applied to the output.
			streamer.outputTabularData(fileTable.getModel());
			streamer.finish(chooser.getSelectedFile());
			JOptionPane.showMessageDialog(null, "Exported dashboard to " + chooser.getSelectedFile().getAbsolutePath(), "Export Complete", JOptionPane.INFORMATION_MESSAGE);
		} catch( IOException ioe ) {
			StringBuffer message = new StringBuffer("Error saving file: ");
			message.append(ioe.getMessage());
			JOptionPane.showMessageDialog(null, message.toString());
			System.out.println(message.toString());
		}
		catch (Exception e) {
			QuickEditExceptionHandler.getInstance().handleException(e);
		}
		// Runs even after a failed export, so the folder is remembered; a file with no parent
		// leaves it as it was.
		if (chooser.getSelectedFile().getParentFile() != null)
			prefs.put("SaveDirectory", chooser.getSelectedFile().getParentFile().getAbsolutePath());
	}

	/**
	 * Gathers the source file of each checked or selected row, looking up each model index in the
	 * store's file model. Indexes with no LotInsertion are skipped. No redraw follows, and the
	 * list ends up in reverse view order.
	 */
	public List<DataFile> makeFileList() {
		List<DataFile> fileList = new LinkedList<DataFile>();

		changeSelectedFiles((modelIndex)-> {
			LotInsertion insertion = storeList.getFileTableModel().getRowUnit(modelIndex);

			if (insertion != null) {
				fileList.add(insertion.getSourceFile());
			}
		}, false);

		return fileList;
	}


	public void changeSelectedFiles(Consumer<Integer> change, boolean redrawAfterwards) {
		// Walks view rows from last to first. An empty table gives -1 here, and the loop is
		// skipped. Each view row is converted to a model index because the sorter may reorder or
		// hide rows.
		int maxIndex = fileTable.getRowCount() - 1;
		if (maxIndex >= 0) {
			for (int i = maxIndex; i >= 0; --i) {
				int modelIndex = fileTable.convertRowIndexToModel(i);
				Object value = fileTable.getModel().getValueAt(modelIndex,0);
				// A row matches if column 0 is checked or the row is selected in the view. It is
				// passed to the consumer once even when both are true.
				if (value.equals(Boolean.TRUE) || fileTable.isRowSelected(i)) {
					change.accept(modelIndex);
				}
			}
		}
		// Redraws with null filters.
		if (redrawAfterwards) {
			redrawFileTable(null);
		}
	}

	/**
	 * Rebuilds the row filter from the given filters over the store's file model and keeps the
	 * current sort keys. This happens only when the table has a sorter; the column resize runs
	 * either way.
	 */
	public void redrawFileTable(Map<Integer, Object> filters) {
		if (fileTable != null && fileTable.getRowSorter() != null) {
			List<? extends RowSorter.SortKey> keys = fileTable.getRowSorter().getSortKeys();

			RowFilter<TableModel, Integer> rowFilter = new LotTableFilter(filters, storeList.getFileTableModel());
			// The sorter on the model the table shows keeps its comparators; one left on another
			// model is replaced by a new one on the shown model.
			TableRowSorter<TableModel> sorter = fileTable.getRowSorter().getModel() == fileTable.getModel() ?
					(TableRowSorter<TableModel>) fileTable.getRowSorter() : new TableRowSorter<TableModel>(fileTable.getModel());
			// Copies the sort keys from the sorter that was on the table, so a newly created
			// sorter keeps the same ordering.
			sorter.setSortKeys(keys);

			sorter.setRowFilter(rowFilter);
			fileTable.setRowSorter(sorter);
		}

		ColumnResizer.adjustColumnPreferredWidths(fileTable, maxWidths);
	}

	/**
	 * For each checked or selected row, deletes the reports for the lot whose name is in column 1
	 * of the store's file model at that model index. The table is redrawn afterwards.
	 */
	public void recreateReports() {
		changeSelectedFiles((row)-> {
			ReportRunner.getReportRunner().deleteLotReports((String) storeList.getFileTableModel().getValueAt(row, 1));
		}, true);
	}

	public DataStoreList getStoreList() {
		return storeList;
	}
}
