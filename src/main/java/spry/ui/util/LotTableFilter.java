package spry.ui.util;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.swing.RowFilter;
import javax.swing.table.TableModel;

/**
 * Keeps a row of the lot insertion table when it matches every entry of the filter map, keyed by
 * column as FileFilterBox keys its fields: columns 3 and 4 hold the earliest start and latest
 * finish day (MM/dd/yyyy), column 6 part of the file name or of one of its folders, columns 11, 13
 * and 16 minimum numbers, and any other column text the cell contains, ignoring case. Blank
 * entries, and dates or numbers that cannot be read, filter nothing; a null map keeps every row.
 */
public class LotTableFilter extends RowFilter<TableModel, Integer> {
	private Map<Integer, Object> filters;
	private TableModel model;

	public LotTableFilter(Map<Integer, Object> filters, TableModel model) {
		this.filters = filters;
		this.model = model;
	}

	@Override
	public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
		if (filters == null)
			return true;
		for (Map.Entry<Integer, Object> filter : filters.entrySet()) {
			// A null value counts as blank.
			String text = filter.getValue() == null ? "" : filter.getValue().toString().trim();
			// Every entry must match; the first entry that does not rejects the row.
			if (!text.isEmpty() && !matches(filter.getKey(), model.getValueAt(entry.getIdentifier(), filter.getKey()), text))
				return false;
		}
		return true;
	}

	private boolean matches(int col, Object cell, String text) {
		try {
			switch (col) {
			case 3:
				// Comparing as yyyyMMdd ignores time of day, so a start at any hour of the entered
				// day passes.
				return cell != null && day(cell).compareTo(day(parseDay(text))) >= 0;
			case 4:
				return cell != null && day(cell).compareTo(day(parseDay(text))) <= 0;
			case 11:
			case 13:
			case 16:
				// The minimum is inclusive: "90" keeps 90 and 95.5. The cell must be a Number.
				return cell != null && ((Number) cell).doubleValue() >= Double.parseDouble(text);
			default:
				break;
			}
		} catch (ParseException | NumberFormatException e) {
			// Text that cannot be read filters nothing.
			return true;
		}
		if (col == 6) {
			// Each name from the file up to the root is tried. A null cell never matches.
			for (File f = (File) cell; f != null; f = f.getParentFile()) {
				if (contains(f.getName(), text))
					return true;
			}
			return false;
		}
		return cell != null && contains(cell.toString(), text);
	}

	private static boolean contains(String value, String text) {
		return value.toLowerCase().contains(text.toLowerCase());
	}

	private static Date parseDay(String text) throws ParseException {
		// SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over
		// instead of failing.
		return new SimpleDateFormat("MM/dd/yyyy").parse(text);
	}

	/** The day of a date as yyyyMMdd, so days compare as text. */
	private static String day(Object date) {
		// format accepts a Date or a Number of milliseconds.
		return new SimpleDateFormat("yyyyMMdd").format(date);
	}
}
