/*
 * Scans each data file named on the command line and writes one JSON file per source into a
 * preference-configured directory. When sub-lot-level reports are configured, a file is loaded as
 * a full data store, its lot insertions are exported to JSON and reports are made. Otherwise a
 * lightweight summarizer is given the output file. main wraps this with a license check, a
 * temporarily disabled recreate option and an exit code that reports the outcome.
 */
package spry.filemanager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.model.BasicSummaryList;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.test.TestFilter;
import spry.output.DatabaseConnectionManager;
import spry.output.JsonExport;
import spry.stdf.StdfSummarizer;
import spry.stdf.converter.FormatConverters;
import spry.ui.pro.chart.TestSelectionManager;
import spry.util.NewOptionsManager;

/**
 * Main class that scans the files named as arguments and writes a JSON summary for each
 */
class StdfScan {
	static Logger logger = Logger.getLogger("spry.filemanager");
	boolean finishedReading = false;
	
	public StdfScan() {

		init();
	}
	
	private void init() {
		FormatConverters.getInstance(); // load converters eagerly
	}
	
	
	private boolean readLightweight(DataFile f, boolean includeTests, boolean calcAllStats) {
        File outputFile = makeOutputFile(f);
        // The summarizer receives the output file, and readOneFile's result is returned unchanged.
        StdfSummarizer summarizer = new StdfSummarizer(outputFile, calcAllStats);
        return DataFileIterator.readOneFile(f, summarizer);

	}

	private boolean readAsDs(DataFile f, TestFilter testFilter, boolean includeTests, Collection reports) {
        ReportRunner rr = ReportRunner.getReportRunner();

        // Turns the summary stats generator off globally before loading; it is not restored here.
        BasicSummaryList.setUseSummaryStatsGenerator(false);
        RecordBasedDataStore ds = null;
        try {
            ds = DataStoreFactory.getInstance().loadDataFile(f, null, testFilter, false, false);
        } catch (IOException io) {
            logger.warning(io.toString());
        }

        // A load IOException leaves ds null and is reported as failure.
        if (ds == null) {
            logger.fine("Null datastore");
            return false;
        } else {
        	logger.fine("After loadDataFile in readAsDs for " + f.getSourceFile().getAbsolutePath());

        }
        List<LotInsertion> lotInsertions = new ArrayList<LotInsertion>();
        String lotid = null;
        // getAvgTestTime is called only for its side effect, before the insertions are exported.
        for (LotInsertion li : ds.getLotInsertions()) {
            li.getAvgTestTime();
            lotInsertions.add(li);
            // lotid ends as the id of the last insertion that has a lot, e.g. lots A, none, B give
            // B; null if none has a lot.
            if (li.getLot() != null)
                lotid = li.getLot().getLotid();
        }
        File jsonOutput = makeOutputFile(f);
        boolean written = true;
        try {
            // try-with-resources closes the writer even when export fails; a write failure makes
            // the result false, but reports and cleanup below still run.
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(jsonOutput))) {
                JsonExport.exportLi(ds.getLotInsertions(), bw);
            }
        } catch (IOException io) {
            logger.warning(io.toString());
            written = false;
        }
        // Sub-lot reports are made only for full-test scans with at least one insertion and one
        // configured report.
        if (includeTests && lotInsertions.size() > 0 && reports.size() > 0) {
            rr.makeSubLotReports(rr.cleanLot(f, lotid), f, f.getSourceFile().lastModified(), ds);
        }

        if (ds != null) {

            // Clearing and deregistering the store come after the JSON and reports are produced,
            // since both read from ds.
            ds.clear();
            TestSelectionManager.getInstance().clearDataStore(ds);
            return written;
        }
        return false;
	}

	
	private boolean scanFile(DataFile f, boolean force, boolean includeTests, boolean calcAllStats) {
        ReportRunner rr = ReportRunner.getReportRunner();
        List<String> reports = rr.getSubLotLevelReports();
        if (reports != null && !reports.isEmpty()) {
        	// A non-empty report list selects the data-store path; includeTests false passes
        	// rr.keepNoTestsFilter, true passes a null filter.
        	return readAsDs(f, includeTests ? null : rr.keepNoTestsFilter, includeTests, reports);
        }
        else {
        	return readLightweight(f, includeTests, calcAllStats);
        }
	}

    /**
     * Scans each named file in turn. The returned flag is false if any file failed. isRemote and
     * the force argument passed to scanFile are not read there.
     */
    static boolean scanFiles(String[] args, boolean isRemote, boolean allStats) {
		StdfScan scanner = new StdfScan();
		boolean success = true;
		File file;
		for (int i = 0; i < args.length; i++) {
			file = new File(args[i]);
			// &= always evaluates its right side, so every file is scanned even after an earlier
			// failure.
			success &= scanner.scanFile(new DataFile(file), false, true, allStats);
		}
		return success;
    }

    
	/**
	 * Main method
	 * 
	 * @param args
	 *            File names
	 */
	public static void main(String[] args) {
		boolean success = true;
		// turn off "Always Recreate STDF Summary Records" while scanning, restored in the finally block
		NewOptionsManager om = NewOptionsManager.getInstance();
		boolean recreateWasTrue = om.optionIsTrue("Always Recreate STDF Summary Records");
		try {
			// Exit code 2 marks a license failure, distinct from 1 for a scan failure.
			if (!StdfFileManager.verifyLicense()) {
				System.exit(2);
			}
			if (recreateWasTrue) {
				om.setOption("Always Recreate STDF Summary Records", Boolean.FALSE);
				System.out.println("Disabled option");
			}
			boolean allStats = false;
			// A leading "-allstats" is stripped so it is not taken as a file name.
			if (args.length > 0 && args[0].equals("-allstats")) {
				allStats = true;
				args = Arrays.copyOfRange(args, 1, args.length);
			}
			success = scanFiles(args, true, allStats);
		} 
		catch (Throwable t) {
			t.printStackTrace();
			success = false;
		}
		finally {
			// Runs on success or thrown error, restoring the user's option before the database
			// closes and the process exits.
			if(recreateWasTrue)
				om.setOption("Always Recreate STDF Summary Records", Boolean.TRUE);
			DatabaseConnectionManager.getInstance().close();
			System.exit(success ? 0 : 1);
		}
	}
	
    private static File makeOutputFile(DataFile f) {
		Preferences prefs = Preferences.userNodeForPackage(ReportRunner.class);
		// Comes from the "jsonDir" preference under ReportRunner's package node, defaulting to
		// qc/json under the user's home; StdfScanClient builds the same path to find the output.
		File jsonDir = new File(prefs.get("jsonDir", System.getProperty("user.home") + File.separator + "qc" + File.separator + "json"));
		if (!jsonDir.exists()) {
			jsonDir.mkdirs();
		}
		// The source name plus ".json", e.g. lot7.stdf becomes lot7.stdf.json; same-named sources
		// in different directories map to one output file.
		return new File(jsonDir, f.getSourceFile().getName() + ".json");
    }
    
} // StdfScan
