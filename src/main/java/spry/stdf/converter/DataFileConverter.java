package spry.stdf.converter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.table.TableModel;

import spry.model.DataStore;
import spry.output.CsvOutput;
import spry.output.FileExportManager;
import spry.output.TableDataStreamer;

/**
 * Writes the report tables of a data store as files: csv, jsl (a JMP script building the same
 * table) or tdtf (the Parametric Results table, tab-delimited).
 */
public class DataFileConverter {
	private static Logger logger = Logger.getLogger("spry.filemanager");

	/**
	 * dir/base_dataType.suffix, with the spaces of the data type as underscores. The date and the
	 * flag are not used.
	 */
	public static File buildOutputFile(String base, String dataType, String suffix, Date date,
			File dir, boolean flag) {
		// Base "A", type "Lot Yield" and suffix "csv" give dir/A_Lot_Yield.csv.
		return new File(dir, base + "_" + dataType.replace(' ', '_') + "." + suffix);
	}

	/**
	 * Writes each data type of ds into outputFile (with several types, each into the file
	 * buildOutputFile names in dir). Failures to write are logged; an unknown data type throws
	 * IllegalArgumentException. The two flags and the limit (-1 from ReportRunner) are not used.
	 */
	public static void writeOutputFiles(DataStore ds, String base, File outputFile, String suffix,
			List<String> dataTypes, boolean flag1, File dir, boolean flag2, int limit) {
		for (String dataType : dataTypes) {
			// With a single type, outputFile is used as given.
			File file = dataTypes.size() == 1 ? outputFile : buildOutputFile(base, dataType, suffix, null, dir, false);
			// The table is built before the file is opened, so an unknown type throws without
			// creating a file and skips the types after it.
			TableModel table = ReportTables.make(ds, dataType);
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
				// tdtf is written tab-separated by CsvOutput rather than through
				// FileExportManager.
				TableDataStreamer streamer = suffix.equalsIgnoreCase("tdtf") ? new CsvOutput("\t")
						: FileExportManager.getInstance().getOutputFormatter(suffix);
				streamer.setOutputStream(out);
				streamer.start();
				streamer.outputTabularData(table);
				streamer.finish(file);
			} catch (IOException | ReflectiveOperationException e) {
				logger.warning("Cannot write " + file + ": " + e);
			}
		}
	}
}
