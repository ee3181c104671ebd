package spry.output;

import java.io.IOException;

import javax.swing.table.TableModel;

/**
 * Comma-separated values, or any other one-character delimiter (tab for tdtf files).
 * A value holding the delimiter, a quote or a line break is quoted, its quotes doubled.
 */
public class CsvOutput extends TableDataStreamer {
	/**
	 * One-character delimiter (tab for tdtf files). It is also what writeCell searches for to
	 * decide whether a value needs quotes.
	 */
	private String delimiter;

	public CsvOutput() {
		this(",");
	}

	public CsvOutput(String delimiter) {
		this.delimiter = delimiter;
	}

	@Override
	public void outputTabularData(TableModel model) throws IOException {
		int cols = model.getColumnCount();
		for (int c = 0; c < cols; c++) {
			writeCell(c, model.getColumnName(c));
		}
		// Rows end with a bare \n whatever the platform's line separator.
		writer.write("\n");
		for (int r = 0; r < model.getRowCount(); r++) {
			for (int c = 0; c < cols; c++) {
				writeCell(c, text(model.getValueAt(r, c)));
			}
			writer.write("\n");
		}
	}

	private void writeCell(int col, String value) throws IOException {
		// The delimiter goes before every cell but the first, so no row starts or ends with one.
		if (col > 0) {
			writer.write(delimiter);
		}
		if (value.contains(delimiter) || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
			value = "\"" + value.replace("\"", "\"\"") + "\"";
		}
		writer.write(value);
	}
}
