/*
 * Builds a 17-column table with two rows, runs LotTableFilter in a TableRowSorter and lists the
 * model indexes of the rows kept. Filter keys are column indexes and values are the typed text.
 * Text matches ignore case, date filters cover the whole day, numbers act as minimums, and all
 * entries must match.
 */
package spry.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.junit.jupiter.api.Test;

class LotTableFilterTest {
	/**
	 * Only columns 1 (lot), 3 (start), 4 (finish), 6 (file), 11 (parts), 13 (tests) and 16 (size)
	 * are filled; the rest stay null.
	 */
	private DefaultTableModel model = new DefaultTableModel(0, 17);

	LotTableFilterTest() {
		addRow("LOT1", new GregorianCalendar(2023, Calendar.NOVEMBER, 14, 8, 0).getTime(), new GregorianCalendar(2023, Calendar.NOVEMBER, 14, 18, 0).getTime(),
				new File("/data/fab1/lot1.stdf"), 4, 2, 1000L);
		addRow("xyz", new GregorianCalendar(2023, Calendar.NOVEMBER, 10).getTime(), new GregorianCalendar(2023, Calendar.NOVEMBER, 20).getTime(),
				new File("/data/fab2/other.stdf"), 10, 5, 50L);
	}

	private void addRow(Object lot, Object start, Object finish, Object file, Object parts, Object tests, Object size) {
		Object[] row = new Object[17];
		row[1] = lot; row[3] = start; row[4] = finish; row[6] = file; row[11] = parts; row[13] = tests; row[16] = size;
		model.addRow(row);
	}

	private List<Integer> kept(Object... keyValues) {
		// With no arguments a null map is passed, which keeps every row.
		Map<Integer, Object> filters = null;
		if (keyValues.length > 0) {
			filters = new HashMap<>();
			for (int i = 0; i < keyValues.length; i += 2)
				filters.put((Integer) keyValues[i], keyValues[i + 1]);
		}
		TableRowSorter<TableModel> sorter = new TableRowSorter<>(model);
		sorter.setRowFilter(new LotTableFilter(filters, model));
		List<Integer> rows = new ArrayList<>();
		for (int i = 0; i < sorter.getViewRowCount(); i++)
			rows.add(sorter.convertRowIndexToModel(i));
		return rows;
	}

	@Test
	void textIgnoresCaseAndNullMapOrBlankKeepsAll() {
		assertEquals(List.of(0), kept(1, "lot"));
		assertEquals(List.of(0, 1), kept());
		assertEquals(List.of(0, 1), kept(1, " "));
	}

	@Test
	void datesIncludeTheWholeDayAndBadDateFiltersNothing() {
		// Row 0 starts at 8:00 and ends at 18:00 of the filter day, so a whole-day match keeps it.
		// Row 1 starts and ends on other days and is dropped.
		assertEquals(List.of(0), kept(3, "11/14/2023"));
		assertEquals(List.of(0), kept(4, "11/14/2023"));
		// Text that is not a date keeps both rows.
		assertEquals(List.of(0, 1), kept(3, "soon"));
	}

	@Test
	void fileMatchesNameOrFolder() {
		// "LOT1" matches the file name lot1.stdf ignoring case, and "fab2" matches row 1's folder.
		assertEquals(List.of(0), kept(6, "LOT1"));
		assertEquals(List.of(1), kept(6, "fab2"));
	}

	@Test
	void numbersAreMinimumsAndEveryEntryMustMatch() {
		// Row 1 has 10 parts, at least 5; row 0 has only 4.
		assertEquals(List.of(1), kept(11, "5"));
		// Row 0 has 2 tests and size 1000, meeting both minimums; row 1 fails on size 50.
		assertEquals(List.of(0), kept(13, "2", 16, "1000"));
		// Row 0 fails on parts and row 1 on size, so no row is left.
		assertEquals(List.of(), kept(11, "5", 16, "1000"));
	}
}
