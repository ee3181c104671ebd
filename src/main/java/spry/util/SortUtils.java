package spry.util;

import java.util.Arrays;
import java.util.Comparator;

public class SortUtils {
	/**
	 * Orders String[] cells element by element, ignoring case; nulls come last.
	 */
	public static Comparator<String[]> getStringArraySorter() {
		Comparator<String> byText = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);
		// Null arrays also sort last, and an array that is a prefix of another sorts first.
		return Comparator.nullsLast((a, b) -> Arrays.compare(a, b, byText));
	}
}
