/*
 * Writes a table model as a JMP script: start writes a header line, outputTabularData builds one
 * New Table assigned to dt with a New Column per model column, and finish sends Set Name to dt.
 * finish therefore has to come after outputTabularData.
 */
package spry.output;

import java.io.File;
import java.io.IOException;

import javax.swing.table.TableModel;

import spry.util.FileUtils;

/**
 * A JMP script that builds the table: a numeric column where every value is a number, a
 * character column otherwise. finish names the table after the file.
 */
public class JSLOutput extends TableDataStreamer {

	@Override
	public void start() throws IOException {
		writer.write("// JMP script\n");
	}

	@Override
	public void outputTabularData(TableModel model) throws IOException {
		int rows = model.getRowCount();
		writer.write("dt = New Table( \"Data\",\n\tAdd Rows( " + rows + " )");
		for (int c = 0; c < model.getColumnCount(); c++) {
			// The scan stops at the first non-number, and a null does not stop it, so an all-null
			// column is numeric.
			boolean numeric = true;
			for (int r = 0; r < rows && numeric; r++) {
				Object v = model.getValueAt(r, c);
				numeric = v == null || v instanceof Number;
			}
			StringBuilder values = new StringBuilder();
			for (int r = 0; r < rows; r++) {
				Object v = model.getValueAt(r, c);
				if (r > 0) {
					values.append(", ");
				}
				// A null is "." in a numeric column but "" in a character one, since text gives ""
				// for null.
				values.append(numeric ? (v == null ? "." : v.toString()) : quote(text(v)));
			}
			writer.write(",\n\tNew Column( " + quote(model.getColumnName(c))
					+ (numeric ? ", Numeric, \"Continuous\", Set Values( [" + values + "] ) )"
							: ", Character, \"Nominal\", Set Values( {" + values + "} ) )"));
		}
		writer.write("\n);\n");
	}

	@Override
	public void finish(File file) throws IOException {
		writer.write("dt << Set Name( " + quote(FileUtils.getBaseName(file)) + " );\n");
		super.finish(file);
	}

	private static String quote(String s) {
		// Backslashes are replaced first so that the backslashes the later replacements add are
		// not escaped again.
		return "\"" + s.replace("\\", "\\!\\").replace("\"", "\\!\"").replace("\n", "\\!n") + "\"";
	}
}
