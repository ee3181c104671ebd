package spry.ui.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Shows chosen columns of another model, in the order showColumn was called; view column i is the
 * i-th shown source column. It starts with every source column shown.
 */
public class FilteredTableModel extends AbstractTableModel implements TableModelListener {
	private TableModel source;
	/**
	 * Source column indexes in view order. showColumn does not check for duplicates, so one source
	 * column may appear twice.
	 */
	private List<Integer> columns = new ArrayList<>();

	public FilteredTableModel(TableModel source) {
		this.source = source;
		for (int i = 0; i < source.getColumnCount(); i++)
			columns.add(i);
		// This model stays registered with the source for as long as the source lives.
		source.addTableModelListener(this);
	}

	public void clearColumns() {
		columns.clear();
		// A structure event makes a JTable rebuild its columns from getColumnCount and
		// getColumnName.
		fireTableStructureChanged();
	}

	public void showColumn(int sourceCol) {
		columns.add(sourceCol);
		fireTableStructureChanged();
	}

	@Override
	public int getRowCount() {
		return source.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return columns.size();
	}

	@Override
	public String getColumnName(int col) {
		return source.getColumnName(columns.get(col));
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return source.getColumnClass(columns.get(col));
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return source.isCellEditable(row, columns.get(col));
	}

	@Override
	public Object getValueAt(int row, int col) {
		return source.getValueAt(row, columns.get(col));
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		source.setValueAt(value, row, columns.get(col));
	}

	/**
	 * Passes the source's events on with this model as their source; a change to one hidden
	 * column is dropped.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
			// A structure change in the source is passed on, but the list of shown indexes is kept
			// as it is.
			fireTableStructureChanged();
			return;
		}
		int col = e.getColumn();
		if (col != TableModelEvent.ALL_COLUMNS) {
			// This maps the source column to its view column; with a duplicate, only the first
			// view column is named.
			col = columns.indexOf(col);
			if (col < 0)
				return;
		}
		// Rows are not filtered, so row numbers pass through unchanged.
		fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), col, e.getType()));
	}
}
