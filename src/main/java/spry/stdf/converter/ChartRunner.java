package spry.stdf.converter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.prefs.Preferences;

import com.google.common.collect.ImmutableList;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.MultiFileDataStore;

/**
 * Runs one named report in its own process: -report NAME -inputfiles LISTFILE, where the list
 * file holds one input path a line. The report goes as CSV into the report folder (the
 * reportBaseDir preference of ReportRunner, by default ~/qc/reports). The int argument is not used.
 */
public class ChartRunner {

	public static void processCommandLine(String[] args, int flags) throws IOException {
		String report = null;
		File listFile = null;
		// Any other argument, or a flag without a value, throws; a repeated flag keeps its last
		// value.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-report") && i + 1 < args.length) {
				report = args[++i];
			} else if (args[i].equals("-inputfiles") && i + 1 < args.length) {
				listFile = new File(args[++i]);
			} else {
				throw new IllegalArgumentException("Unknown argument " + args[i]);
			}
		}
		if (report == null || listFile == null) {
			throw new IllegalArgumentException("Usage: -report NAME -inputfiles LISTFILE");
		}
		// Blank lines are skipped; other lines are used as paths just as they stand, without
		// trimming.
		List<DataFile> files = Files.readAllLines(listFile.toPath()).stream().filter(l -> !l.isBlank())
				.map(l -> new DataFile(new File(l))).toList();
		if (files.isEmpty()) {
			throw new IllegalArgumentException("No input files in " + listFile);
		}
		DataStore ds;
		// Several files are read into one MultiFileDataStore, in list order.
		if (files.size() == 1) {
			ds = DataStoreFactory.getInstance().loadDataFile(files.get(0));
		} else {
			MultiFileDataStore mf = new MultiFileDataStore();
			for (DataFile f : files) {
				mf.addDataStore(DataStoreFactory.getInstance().loadDataFile(f));
			}
			ds = mf;
		}
		File reportDir = new File(Preferences.userRoot().node("spry/filemanager").get("reportBaseDir",
				new File(new File(System.getProperty("user.home"), "qc"), "reports").getAbsolutePath()));
		// If the folder cannot be made, the write below fails and is only logged.
		reportDir.mkdirs();
		// The output is named after the first input file, and one report means this exact file is
		// written.
		File out = DataFileConverter.buildOutputFile(files.get(0).getName(), report, "csv", null, reportDir, false);
		DataFileConverter.writeOutputFiles(ds, files.get(0).getName(), out, "csv", ImmutableList.of(report),
				true, reportDir, false, -1);
	}
}
