package spry.ui.util;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

import com.google.common.base.Joiner;

/**
 * Shows a String[] cell one element a line (a null element as an empty line), growing the row to
 * fit.
 */
public class MultiLineTableCellRenderer extends JTextArea implements TableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		if (value instanceof String[])
			setText(Joiner.on('\n').useForNull("").join((String[]) value));
		else
			setText(value == null ? "" : value.toString());
		// The font is set before measuring, so the height below fits the text as drawn.
		setFont(table.getFont());
		setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		int height = getPreferredSize().height;
		// Rows only grow here, never shrink. Setting the height only when it is too small avoids a
		// relayout on every paint.
		if (table.getRowHeight(row) < height)
			table.setRowHeight(row, height);
		return this;
	}
}
