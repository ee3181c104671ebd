package spry.ui.util;

import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class ColumnResizer {
	/**
	 * Sets each view column's preferred width to fit its header and cells, capped by the width
	 * the map gives for that view column. Keys that are null or not a column are ignored.
	 */
	public static void adjustColumnPreferredWidths(JTable table, Map<Integer, Integer> maxWidths) {
		for (int col = 0; col < table.getColumnCount(); col++) {
			TableColumn column = table.getColumnModel().getColumn(col);
			TableCellRenderer header = column.getHeaderRenderer();
			if (header == null && table.getTableHeader() != null)
				header = table.getTableHeader().getDefaultRenderer();
			int width = 0;
			if (header != null)
				width = header.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, col)
						.getPreferredSize().width;
			for (int row = 0; row < table.getRowCount(); row++) {
				// prepareRenderer gives the component as it is actually drawn, with the cell's
				// value and font.
				int cellWidth = table.prepareRenderer(table.getCellRenderer(row, col), row, col).getPreferredSize().width;
				width = Math.max(width, cellWidth);
			}
			// Spacing plus 4 pixels of margin: a widest content of 80 with spacing 1 gives 85.
			width += table.getIntercellSpacing().width + 4;
			Integer max = maxWidths.get(col);
			// The cap applies after the margin, so it bounds the final width.
			if (max != null)
				width = Math.min(width, max);
			column.setPreferredWidth(width);
		}
	}
}
