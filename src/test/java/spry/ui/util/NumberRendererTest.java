/*
 * Renders values through NumberRenderer's cell renderers in a fresh JTable and reads the label
 * text, checking yield shown as a percentage and numbers with metric prefixes.
 */
package spry.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.junit.jupiter.api.Test;

class NumberRendererTest {

	private String text(TableCellRenderer r, Object value) {
		return ((JLabel) r.getTableCellRendererComponent(new JTable(), value, false, false, 0, 0)).getText();
	}

	@Test
	void yieldAsPercentageAndMetricPrefixes() {
		assertEquals("75.0%", text(NumberRenderer.getYieldRenderer(), 0.75f));
		// 0.0123 is 12.3 times ten to the minus 3, giving m; 1500 is 1.5 times a thousand, giving
		// k.
		assertEquals("12.3m", text(NumberRenderer.getMetricUnitRenderer(), 0.0123));
		assertEquals("1.5k", text(NumberRenderer.getMetricUnitRenderer(), 1500L));
	}
}
