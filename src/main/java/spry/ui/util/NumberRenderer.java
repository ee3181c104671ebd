package spry.ui.util;

import java.text.DecimalFormat;
import java.util.function.Function;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Shows Number cells right-aligned in a given format; other values as they are.
 */
public class NumberRenderer extends DefaultTableCellRenderer {
	/**
	 * Index exp + 4 picks the prefix. The space at index 4 stands for no prefix and is trimmed
	 * away.
	 */
	private static final String PREFIXES = "pnµm kMGT";

	private Function<Number, String> format;

	private NumberRenderer(Function<Number, String> format) {
		this.format = format;
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	/**
	 * A yield kept as a fraction good/parts, shown as a percentage: 0.75 is "75.0%".
	 */
	public static NumberRenderer getYieldRenderer() {
		return new NumberRenderer(n -> String.format("%.1f%%", n.doubleValue() * 100));
	}

	/**
	 * A number with a metric prefix from pico to tera: 0.0123 is "12.3m", 1500 is "1.5k".
	 */
	public static TableCellRenderer getMetricUnitRenderer() {
		return new NumberRenderer(n -> {
			double v = n.doubleValue();
			// exp is the power of 1000. For 0.0123, log10 is about -1.91, divided by 3 about
			// -0.64, and floor gives -1 ("m"), so 0.0123 / 0.001 = 12.3.
			int exp = v == 0 ? 0 : (int) Math.floor(Math.log10(Math.abs(v)) / 3);
			// Values beyond the range keep the end prefix: 5e15 shows as "5000T".
			exp = Math.max(-4, Math.min(4, exp));
			return new DecimalFormat("0.###").format(v / Math.pow(1000, exp))
					+ PREFIXES.substring(exp + 4, exp + 5).trim();
		});
	}

	@Override
	protected void setValue(Object value) {
		if (value instanceof Number)
			value = format.apply((Number) value);
		super.setValue(value);
	}
}
