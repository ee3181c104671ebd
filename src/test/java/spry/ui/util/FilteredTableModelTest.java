/*
 * Checks that FilteredTableModel shows only the chosen source columns, in the order they were
 * shown, and maps view columns back to source columns for reads and writes. Source events are
 * reissued from the filtered model and dropped for hidden columns.
 */
package spry.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

class FilteredTableModelTest {

	@Test
	void mapsViewColumnsToShownSourceColumnsAndForwardsEvents() {
		DefaultTableModel source = new DefaultTableModel(new Object[][] { { "a0", "b0", "c0" } }, new Object[] { "a", "b", "c" });
		FilteredTableModel filtered = new FilteredTableModel(source);
		filtered.clearColumns();
		// View column 0 is source column 2 ("c"), and view column 1 is source column 0 ("a").
		filtered.showColumn(2);
		filtered.showColumn(0);
		assertEquals(2, filtered.getColumnCount());
		assertEquals("c", filtered.getColumnName(0));
		assertEquals("a0", filtered.getValueAt(0, 1));

		List<TableModelEvent> events = new ArrayList<>();
		filtered.addTableModelListener(events::add);
		// The write goes through to source column 2.
		filtered.setValueAt("x", 0, 0);
		assertEquals("x", source.getValueAt(0, 2));
		source.setValueAt("y", 0, 1); // hidden column: no event
		source.addRow(new Object[] { "a1", "b1", "c1" });
		// The two events are the write to view column 0 and the row insert, both reissued with the
		// filtered model as source.
		assertEquals(2, events.size());
		assertEquals(0, events.get(0).getColumn());
		assertEquals(filtered, events.get(0).getSource());
		assertEquals(TableModelEvent.INSERT, events.get(1).getType());
		assertEquals(2, filtered.getRowCount());
	}
}
