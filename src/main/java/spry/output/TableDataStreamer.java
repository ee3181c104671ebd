package spry.output;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.table.TableModel;

/**
 * Writes a table model, its header and then every row, to an output stream in one file format.
 * The caller opens and closes the stream; finish only flushes it.
 */
public abstract class TableDataStreamer {
	protected Writer writer;

	public void setOutputStream(OutputStream out) {
		// Always UTF-8, whatever the platform default. The writer buffers, so finish must flush
		// it.
		writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
	}

	public void start() throws IOException {
	}

	public abstract void outputTabularData(TableModel model) throws IOException;

	/**
	 * @param file the file the stream goes to
	 */
	public void finish(File file) throws IOException {
		// Flushes without closing, because the stream belongs to the caller. Text still in the
		// writer's buffer would be lost without it.
		writer.flush();
	}

	/**
	 * A cell as text: "" for null, dates as year-month-day and time, arrays and lists joined by commas.
	 */
	protected static String text(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			// A new format on each call, since SimpleDateFormat is not thread-safe. It uses the
			// local time zone.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
		}
		if (value instanceof byte[]) {
			StringBuilder sb = new StringBuilder();
			for (byte b : (byte[]) value) {
				// Two upper-case hex digits per byte: {1, -1} gives "01FF".
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		}
		if (value instanceof Object[]) {
			// Elements are formatted by text in turn. Commas inside an element are not escaped.
			return Stream.of((Object[]) value).map(TableDataStreamer::text).collect(Collectors.joining(","));
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).stream().map(TableDataStreamer::text).collect(Collectors.joining(","));
		}
		return value.toString();
	}
}
