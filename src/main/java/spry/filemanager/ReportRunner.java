/*
 * Decides which report files each loaded lot still needs and writes them, reading per-report
 * on/off switches and output-type switches from user preferences. runReports groups the table's
 * lot insertions by lot id and keeps the newest source-file modification time per lot. makeReports
 * then asks innerMakeReports for one set of lot-level reports named after the lot, and for a set
 * of sub-lot reports per file named after that file. innerMakeReports skips outputs that are newer
 * than the lot's data or recorded as already generated, and loads a data store only when something
 * is left to write. It hands that store to makeReport once per output suffix. Output goes into a
 * folder per lot and suffix under the base directory, or straight into the base directory when one
 * output directory is chosen.
 */
package spry.filemanager;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.MultiFileDataStore;
import spry.model.RecordBasedDataStore;
import spry.model.tables.LotInsertionTableModel;
import spry.model.tables.StatSummaryTableModel;
import spry.model.tables.TestConditionTableModel;
import spry.model.test.TestFilter;
import spry.stdf.converter.DataFileConverter;
import spry.util.NewOptionsManager;

/**
 * A single shared instance, created when the class loads, holds the report settings and the cache
 * of file times used between passes.
 */
class ReportRunner {
	/**
	 * Base folder for all reports, set in the constructor from the "reportBaseDir" preference or
	 * from qc/reports under the user home.
	 */
	File reportBaseDirectory = null;
	/**
	 * Cached copy of the preference; getLotDir, makeReportDir and deleteLotReports read this
	 * field, while isUseOneOutputDirectory reads the preference itself.
	 */
	boolean useOneOutputDirectory = false;
	/**
	 * Messages already logged by warnIfNew, so a repeated folder failure is logged once for the
	 * life of the program.
	 */
	Set<String> warnings = new HashSet<String>();
	List<String> parametricExtracts = Arrays.asList(new String[] {
			"File Summary", "Parametric Results", "Results by Test", "Parametric Test Records (PTR)",
		"Functional Test Records (FTR)", "Multiple Parametric Records (MPR)",
		"Test Descriptions",
		"Multiple Results by Test",
				"Test Fail %" });
	/**
	 * Every report name offered. The constructor sorts it in place, setupReports derives the
	 * sub-lot set from it, and deleteLotReports uses it to name candidate files.
	 */
	public static List<String> knownExtracts = Arrays.asList
	(new String[] {
		"File Summary",
		"Bin % Pareto",
		"Parametric Results",
		"Results by Test",
		"Parametric Test Records (PTR)",
		"Part Result Records (PRR)",
		"Test Synopsis Records (TSR)",
		"Hardware Bin Records (HBR)",
		"Software Bin Records (SBR)",
		"Part Count Records (PCR)",
		"Pin Map Records (PMR)",
		"Datalog Text Records (DTR)",
		"Generic Data Records (GDR)",
		"Pin List Records (PLR)",
		"Functional Test Records (FTR)",
		"Multiple Parametric Records (MPR)",
		"Test Descriptions",
		"Wafer Bin Table",
		"Wafer Bin Changes",
		"Multiple Results by Test",
		"Test Fail %",
		"Bin Count Pareto",
		"Stacked Bin Map",
		"Lot Yield"
	});

	public static List<String> importantExtracts =
			 ImmutableList.of("Parametric Results");

	/**
	 * Names that are on by default when no preference is stored; both lists start empty, so every
	 * report is off until it is switched on.
	 */
	List<String> defaultLotReports = new ArrayList<String>();
	List<String> defaultSubLotReports = new ArrayList<String>();

	/**
	 * Reports built once per lot from all of its files; every other known extract becomes a
	 * per-file report.
	 */
	List<String> allLotReports = Arrays.asList
			(new String[] {
					"Test Fail %",
					"Bin Count Pareto",
					"Bin % Pareto",
					"Stacked Bin Map",

			});
	Set<String> allSubLotReports = null; // Will be all but allLotReports
	Preferences prefs = null;
	/**
	 * Preference value per report name, filled lazily by addReports and emptied by setReportState.
	 */
	Map<String, Boolean> cachedPrefs = new HashMap<>();
	/**
	 * Last-modified time per source file or report folder. Each source file is read once and
	 * reused for lot finish dates, and report folders are stored after writing. The map is emptied
	 * when reports are deleted or a report is switched on, so the times are read again.
	 */
	Map<File, Long> earliestFileDate = new HashMap<>();
	/**
	 * Lowercase suffixes in the order csv, jsl, tdtf; each also names the subfolder under a lot
	 * folder.
	 */
	List<String> suffixList; // Updated when output type settings change

	public List<String> getLotLevelReports() {
		return addReports(defaultLotReports, allLotReports);
	}

	public List<String> getSubLotLevelReports() {
		return addReports(defaultSubLotReports, allSubLotReports);
	}

	public List<String> getAllLotReports() { return allLotReports; }
	public Set<String> getAllSubLotReports() { return allSubLotReports; }

	/**
	 * Rebuilt from three preferences; each output-type setter calls it, so the next pass uses the
	 * new set.
	 */
	private void updateSuffixList() {
		suffixList = new ArrayList<String>();
		if (isGenerateCsvFiles()) { suffixList.add("csv"); }
		if (isGenerateJslFiles()) { suffixList.add("jsl"); }
		if (isGenerateTdtfFiles()) { suffixList.add("tdtf"); }

	}

	/**
	 * Keeps the order of allReports and filters it by the stored preference, falling back to
	 * whether defReports contains the name. For example, with no stored value for "Test Fail %"
	 * and empty defaults, it is off and false is cached. Synchronized with setReportState so the
	 * cache is not cleared mid-read.
	 */
	private synchronized List<String> addReports(
			List<String> defReports, Collection<String> allReports) {
		List<String> activeReports = new ArrayList<String>();

		for (String r : allReports) {
			Boolean use = cachedPrefs.get(r);
			if (use == null) {
				use = prefs.getBoolean(r, defReports.contains(r));
				cachedPrefs.put(r, use);
			}
			if (use) {
				activeReports.add(r);
			}
		}

		return activeReports;
	}

	/**
	 * knownExtracts minus allLotReports, held in a TreeSet so sub-lot reports come out
	 * alphabetically; for example "File Summary" stays and "Stacked Bin Map" is removed.
	 */
	public void setupReports() {
		 allSubLotReports = new TreeSet<String>();
		 allSubLotReports.addAll(knownExtracts);
		 for (String r: allLotReports) {
			 allSubLotReports.remove(r);
		 }
	}

	public static ReportRunner getReportRunner() {
		return instance;
	}

	/**
	 * Created eagerly, so the constructor's preference reads and folder creation happen when the
	 * class is first used.
	 */
	private static ReportRunner instance = new ReportRunner();

	private Logger logger = Logger.getLogger("spry.filemanager");


	private ReportRunner() {
		// Register the output options if they are missing
		NewOptionsManager om = NewOptionsManager.getInstance();
	    if (om.getOption("CsvOutput") == null) {
	    	om.createOption("CsvOutput",
	    			"spry.output.CsvOutput", null);
	    }
	    if (om.getOption("JSLOutput") == null) {
	    	om.createOption("JSLOutput",
	    			"spry.output.JSLOutput", null);
	    }
	    if (om.getOption("XlsOutput") == null) {
	    	om.createOption("XlsOutput",
	    			"spry.ui.pro.XlsOutput", null);
	    }
	    if (om.getOption("XMLOutput") == null) {
	    	om.createOption("XMLOutput",
	    			"spry.output.XMLOutput", null);
	    }

		// Every report switch, output switch and the base folder live in this package's preference
		// node.
		prefs = Preferences.userNodeForPackage(ReportRunner.class);

		// Must follow the prefs assignment, since both updateSuffixList and the report lists read
		// preferences.
		updateSuffixList();
		setupReports();

		File qc = new File(System.getProperty("user.home"), "qc");
		File defReports = new File(qc, "reports");
		String reportBaseDirectoryStr = prefs.get("reportBaseDir", null);

		// setReportBaseDirectory creates the folder, with any missing parents, if it is absent.
		setReportBaseDirectory(reportBaseDirectoryStr == null ?
				defReports.getAbsolutePath() : reportBaseDirectoryStr);
		useOneOutputDirectory = prefs.getBoolean("useOneOutputDirectory", false);

		// Sorts the shared list in place, so getKnownExtracts and deleteLotReports see names
		// alphabetically.
		Collections.sort(knownExtracts);
	}

	public void setReportBaseDirectory(String value) {
		// A null value leaves the current base folder unchanged.
		if (value == null) { return; }
		reportBaseDirectory = new File(value);
		if (!reportBaseDirectory.exists()) { reportBaseDirectory.mkdirs(); }
	}

	public boolean isUseOneOutputDirectory() {
		// Reads the stored preference rather than the cached field.
		return prefs.getBoolean("useOneOutputDirectory", false);
	}
	public void setUseOneOutputDirectory(Boolean value) {
		// Updates the field as well as the preference, so getLotDir sees the change at once.
		useOneOutputDirectory = value;
		prefs.putBoolean("useOneOutputDirectory", value);
	}
	public boolean isGenerateJslFiles() {
		// When never set, JSL and CSV default to on and TDTF to off.
		return prefs.getBoolean("generateJsl", true);
	}
	public void setGenerateJslFiles(Boolean value) {
		prefs.putBoolean("generateJsl",value);
		updateSuffixList();
	}
	public boolean isGenerateCsvFiles() {
		return prefs.getBoolean("generateCsv",true);
	}
	public void setGenerateCsvFiles(boolean value) {
		prefs.putBoolean("generateCsv",value);
		updateSuffixList();
	}
	public boolean isGenerateTdtfFiles() {
		return prefs.getBoolean("generateTdtf",false);
	}
	public void setGenerateTdtfFiles(boolean value) {
		prefs.putBoolean("generateTdtf", value);
		updateSuffixList();
	}

	/**
	 * Check if there is any work to do and make the needed reports
	 * @param fileTableModel table of loaded lot insertions
	 * @return number of reports made
	 */
	public int runReports(LotInsertionTableModel fileTableModel) {
		// First compile a list of lots with valid data
		Collection<String> lotLevelReports = getLotLevelReports();
		Collection<String> sublotReports = getSubLotLevelReports();
		// Returns early only when both report lists are empty and TDTF is off, because TDTF files
		// are made even with no reports selected (innerMakeReports swaps in "tdtf").
		if ((lotLevelReports == null || lotLevelReports.isEmpty()) &&
				(sublotReports == null || sublotReports.isEmpty()) &&
				!isGenerateTdtfFiles()) {
			logger.fine("No batch reports are set to create");
			return 0;
		}
	    // Compile all files by lot
	    Multimap<String, DataFile> allLotFiles = TreeMultimap.create();
	    Map<String, Long> lotFinishDates = new HashMap<String, Long>();
	    // Walks rows from last to first and skips insertions with no part results. The
	    // TreeMultimap keeps lot ids sorted and each lot's files sorted without duplicates.
	    for (int i = fileTableModel.getRowCount() - 1; i >= 0; i--) {
	    	LotInsertion li = fileTableModel.getRowUnit(i);
	    	if (li.getPartResultCount() != 0) {
	    		String lotId = null;
	    		if (li != null && li.getLot() != null) {
	    			lotId = li.getLot().getLotid();
	    		}
	    		if (lotId == null) {
	    			// When a lot has no id, column 6 is taken as a File and its name becomes the
	    			// lot id.
	    			File lotFile = (File) fileTableModel.getValueAt(i, 6);
	    			lotId = lotFile.getName();
	    		}
	    		File container = li.getSourceFile().getSourceFile();
	    		allLotFiles.put(lotId, li.getSourceFile());
	    		// Each container's modification time is read once and cached. A lot's finish date
	    		// is the latest of its files: files at 1000 and 3000 ms give 3000.
	    		Long fileDate = earliestFileDate.get(container);
	    		if (fileDate == null) {
	    			fileDate = container.lastModified();
	    			earliestFileDate.put(container, fileDate);
	    		}
	    		if (fileDate != null) {
		    		Long d = lotFinishDates.get(lotId);
		    		if (d == null || fileDate > d) {
		    			lotFinishDates.put(lotId, fileDate);
		    		}
	    		}
	    	}
	    }
	    int totalReportsMade = 0;
	    // Lots are handled in sorted order, and the loop stops once the running total passes 20.
	    // Outputs already up to date are skipped, so the lots left over are handled on a later
	    // call.
	    for (String lot : allLotFiles.keySet()) {
	    	int reportsMade = makeReports(lot, allLotFiles.get(lot), lotFinishDates.get(lot));
	    	if (reportsMade > 0) {
	    		System.gc();
	    		totalReportsMade += reportsMade;
	    	}
	    	if (totalReportsMade > 20) {
	    		break;
	    	}
	    }
	    logger.fine("Finished checking reports");
	    return totalReportsMade;
	}

	/**
	 * With one output directory, all lots share the base folder; otherwise each lot gets a
	 * sanitized subfolder.
	 */
	public File getLotDir(String lotid) {
		if (useOneOutputDirectory) {
			return reportBaseDirectory;
		}
		return new File(reportBaseDirectory, fixFileName(lotid));
	}

	private static int MAX_NAME_LENGTH = 100;
	/**
	 * Backslash, <, >, /, : and spaces become underscores. A name longer than 100 keeps its first
	 * 100 characters plus the original length, so a 130-character name becomes 100 characters
	 * followed by "130".
	 */
	public String fixFileName(String name) {
		name = name.replaceAll("\\\\", "_");
		name = name.replaceAll("[<>/:]", "_");
		name = name.replaceAll(" ", "_");
		if (name.length() > MAX_NAME_LENGTH) {
			int length = name.length();
			name = name.substring(0, MAX_NAME_LENGTH);
			name = name + Integer.toString(length);
		}
		return name;
	}

	// Returns the report folder for this lot and subdir, creating it if needed,
	// or null if it cannot be created.
	private File makeReportDir(String lotid, String subDir) {
		// In one-directory mode there are no suffix subfolders; every suffix writes into the base
		// folder.
		if (useOneOutputDirectory) {
			return reportBaseDirectory;
		}

		File lotDir = getLotDir(lotid);
		File reportDir = new File(lotDir, subDir);
		// Creates the lot folder with its parents, then the single suffix folder. Only a
		// lot-folder failure is logged; a suffix-folder failure just returns null.
		if (!reportDir.exists()) { // Need to create it
			if (!lotDir.exists()) {
				if (!lotDir.mkdirs()) {
					warnIfNew("Cannot make report dir " +
							lotDir.getAbsolutePath() + " for lot " + lotid + " and subdir " +
							subDir);
					return null;
				}
			}
			if (!reportDir.mkdir()) {
				return null;
			}
		}
		return reportDir;
	}

	private void warnIfNew(String msg) {
		if (!warnings.contains(msg)) {
			logger.warning(msg);
			warnings.add(msg);
		}
	}

	/**
	 * Return the report file to be created for this report, or null
	 * @param lotid
	 * @param dataType
	 * @param outputSuffix
	 * @param inputFile
	 * @return
	 */
	File getReportFile(String lotid, String dataType, String outputSuffix, DataFile inputFile) {
		// The base name comes from getReportFileBase, so lot-level types use the lot id and others
		// use the input file's name.
		File reportDir = makeReportDir(lotid, outputSuffix);
		if (reportDir == null) {
			return null;
		}
		String fileBase = fixFileName(getReportFileBase(inputFile, lotid, dataType));
		return DataFileConverter.buildOutputFile(fileBase, dataType, outputSuffix,
				null, reportDir, false);

	}

	/**
	 * Remove all the reports created for this lot, including the lot directory unless all lots
	 * share one output directory.
	 * @param lotid to find reports for
	 */
	public void deleteLotReports(String lotid) {
		if (lotid == null) {
			return;
		}
		File lotDir = getLotDir(lotid);
		if (!lotDir.exists()) {
			return;
		}

		// The folder is shared by all lots, so only files whose names can be built for this lot
		// are removed.
		if (useOneOutputDirectory) {
			// Only this lot's reports: named from the lot id, or from each of its files as
			// getReportFile names them
			LotInsertionTableModel rows = StdfFileManager.getInstance().storeList.getFileTableModel();
			List<DataFile> lotFiles = new ArrayList<DataFile>();
			for (int i = 0; i < rows.getRowCount(); i++) {
				// Column 1 is compared with the lot id to find this lot's rows.
				if (lotid.equals(rows.getValueAt(i, 1))) {
					lotFiles.add(rows.getRowUnit(i).getSourceFile());
				}
			}
			// Tries every suffix with every known extract plus "tdtf". The Set keeps one entry
			// when the lot-id name and a file-based name give the same path.
			for (String suffix : ImmutableList.of("csv", "jsl", "tdtf")) {
				for (String dataType : Iterables.concat(knownExtracts, ImmutableList.of("tdtf"))) {
					Set<File> reports = new HashSet<File>();
					reports.add(DataFileConverter.buildOutputFile(lotid, dataType, suffix, null, lotDir, false));
					for (DataFile lotFile : lotFiles) {
						reports.add(getReportFile(lotid, dataType, suffix, lotFile));
					}
					for (File f : reports) {
						// The generated-report record is removed as well, so "Remember Generated
						// Files" does not block remaking it.
						StdfFileManager.getInstance().getDaoManager().getGeneratedReportDao().delete(f);
						f.delete();
					}
				}
			}
			// Dropping the cached times makes the next pass read source files and folders again.
			earliestFileDate = new HashMap<>();
			return;
		}

		try {
			// Sorting paths in reverse order puts children before their parents, so each folder is
			// empty when it is deleted, ending with the lot folder.
			Files.walk(lotDir.toPath())
			     .sorted(Comparator.reverseOrder())
			     .map(Path::toFile)
			     .forEach(f -> {
			    	 // Forgotten too, so "Remember Generated Files" lets the report be made again
			    	 StdfFileManager.getInstance().getDaoManager().getGeneratedReportDao().delete(f);
			    	 f.delete();
			     });
		} catch (IOException io) {
			logger.warning(io.toString());
		}
		earliestFileDate = new HashMap<>();
	}

	public File makeAdhocReport(String lotid, List<DataFile> inputFiles, String suffix,
			String reportType) {
		// Makes one report on demand with forceTry set, so existing output is rewritten whatever
		// its date. Returns null for missing input or when the folder cannot be made.
		if (inputFiles == null || lotid == null || reportType == null
				|| inputFiles.size() == 0)  {
			return null;
		}

		DataFile firstFile = inputFiles.get(0);
		// Uses the same naming as getReportFile: the lot id for lot-level types, otherwise the
		// first file's name.
		String baseName = fixFileName(getReportFileBase(firstFile, lotid, reportType));
		File reportFile = getReportFile(lotid, reportType, suffix,
	    		firstFile);
		if (reportFile == null) { return null; }
		// The first file's source modification time stands in for the lot date.
		innerMakeReports(lotid, inputFiles,
	    		firstFile.getSourceFile().lastModified(),
	    		ImmutableList.of(reportType),
	    		baseName,
	    		ImmutableList.of(suffix),
	    		true, null);
		return reportFile;
	}

	/**
	 * Actually build the reports if necessary
	 * @param lotid
	 * @param fileList
	 * @param lastLotDate
	 * @return number of reports made
	 */
	int makeReports(String lotid, Collection<DataFile> fileList, Long lastLotDate) {
	    if (fileList.size() < 1) {
	    	logger.info("Ignore empty file list for lot " + lotid);
	    	return 0;
	    }
	    int reportsMade = 0;

	    // A blank lot id is replaced by the first file's STDF name.
	    lotid = cleanLot((fileList == null || fileList.size() == 0) ? null :
	    	fileList.iterator().next(), lotid);

	    // Just checks and makes lot-level reports
	    reportsMade += innerMakeReports(lotid, fileList, lastLotDate,
	    		getLotLevelReports(),
	    		lotid, suffixList, false, null);


	    // Inner make a report for each file in the list
	    for (DataFile file : fileList) {
	    	reportsMade += makeSubLotReports(lotid, file, lastLotDate, null);
	    }

	    return reportsMade;
	}

	public String cleanLot(DataFile file, String lotid) {
		// A null or whitespace-only id falls back to the file's STDF name; if the file is also
		// null, the id is returned as given.
		if (lotid == null || lotid.trim().length() == 0) {
			if (file != null) {
				lotid = file.getStdfFile();
			}
			logger.fine("File " + file + " has null lotid, using file name as lotid");
		}
		return lotid;
	}

	/**
	 * Just checks and makes sub-lot reports, assumes lot-level reports aren't needed.
	 * Reports will all have the same name, but with multiple suffixes
	 */
	int makeSubLotReports(String lotid, DataFile file, long lastLotDate, DataStore ds) {
		// ds is passed on as existingDs, so a caller's loaded store is used instead of reading the
		// file again.
		return innerMakeReports(lotid, ImmutableList.of(file), lastLotDate,
				getSubLotLevelReports(), file.getName(),
	    		suffixList, false, ds);
	}

	/**
	 * Called from methods above, checks what needs to be done and actually builds
	 * reports in a specific subfolder, as determined by suffix in mySuffixList
	 * @param lotid overall lot id for this collection of files
	 * @param fileList source files
	 * @param lastLotDate
	 * @param reportList models/tabs to create
	 * @param reportFileBaseName
	 * @return number of reports made
	 */
	private int innerMakeReports(String lotid, Collection<DataFile> fileList,
			Long lastLotDate,
			Collection<String> reportList,
			String reportFileBaseName, Collection<String> mySuffixList,
			boolean forceTry, DataStore existingDs) {
		if (NewOptionsManager.getInstance().optionIsTrue("Extra Logging of Report Generation")) {
			logger.info("In innerMakeReports " + reportFileBaseName);
		}
		// The first pass collects, per suffix, the output files that are needed without loading
		// any data; the second pass loads one data store shared by all suffixes.
		Map<String, Map<String, File>> suffixReports = new HashMap<String, Map<String, File>>();
		Map<String, File> suffixReportDir = new HashMap<String, File>();

		int reportsMade = 0;
		for (String suffix : mySuffixList) {
			Map<String, File> dataTypesToCreate = new HashMap<String, File>();

			File reportDir = makeReportDir(lotid, suffix);
			// If any suffix folder cannot be made, the whole call returns 0 and nothing is
			// written.
			if (reportDir == null) {
				return 0;
			}
			suffixReportDir.put(suffix, reportDir);
			Collection<String> oldReportList = reportList;
			// For the tdtf suffix, the report list is replaced by the single type "tdtf" and
			// restored after the loop.
			if (suffix.equalsIgnoreCase("tdtf")) {
				reportList = ImmutableList.of("tdtf");
			}
			for (String dataType : reportList) {
				File outputFile = DataFileConverter.buildOutputFile(reportFileBaseName,
						dataType, suffix, new Date(lastLotDate), reportDir, false);
			    // A recorded output is skipped even if the file itself is gone.
			    if (NewOptionsManager.getInstance().optionIsTrue("Remember Generated Files") &&
			    		alreadyGenerated(outputFile)) {
			    	logger.fine("Do not regenerate " + outputFile.getName());
			    	continue;
			    }
			    logger.fine("output file is " + outputFile.getAbsolutePath());
			    boolean exists = outputFile.exists();
			    // Skips an output that exists and is not older than the lot data, unless forced.
			    // With a lot date of 3000, a file at 3500 is kept and a file at 2000 is rebuilt.
			    if (exists && outputFile.lastModified() >= lastLotDate && !forceTry) {
			    	if (exists && NewOptionsManager.getInstance().optionIsTrue("Extra Logging of Report Generation")) {
			    		logger.info(outputFile.getAbsolutePath() + " already exists");
			    	}
			    	continue;
			    }
			    dataTypesToCreate.put(dataType, outputFile);
			    if (NewOptionsManager.getInstance().optionIsTrue("Extra Logging of Report Generation")) {
			    	logger.info("need to create " + outputFile);
			    }
			}
			// Restore full list in case it was changed for tdtf files
			reportList = oldReportList;
			if (dataTypesToCreate.isEmpty()) {
				continue;
			}

		    suffixReports.put(suffix, dataTypesToCreate);
		}

		// Data is loaded only if at least one output is needed.
		if (!suffixReports.isEmpty()){
		    DataStore ds = existingDs;
		    if (ds == null) {
		    	ds = makeDataStore(fileList);
		    }
		    if (ds != null) {
		    	// Using ds, make all the needed reports
			    for (String suffix : suffixReports.keySet()) {
			    	Map<String, File> dataTypesToCreate = suffixReports.get(suffix);
			    	File reportDir = suffixReportDir.get(suffix);
			    	reportsMade += makeReport(suffix, ds, dataTypesToCreate, reportDir,
			    			reportFileBaseName);
			    	// The folder's new modification time is cached after writing.
			    	earliestFileDate.put(reportDir, reportDir.lastModified());
			    }
			    // Cleared after all suffixes are written, including a store supplied by the
			    // caller.
			    ds.clear();
				logger.fine("DS was not null, made any reports");
		    } else {
		    	logger.info("Datastore is null");
		    }
		}
		return reportsMade;
	}



	private boolean alreadyGenerated(File targetFile) {
		return StdfFileManager.getInstance().getDaoManager().getGeneratedReportDao().
	    		get(targetFile).isPresent();
	}

	private void saveGenerated(File targetFile) {
		    		StdfFileManager.getInstance().getDaoManager().getGeneratedReportDao().save(targetFile);
	}

	/*
	 * Make datastore
	 */
	private DataStore makeDataStore(Collection<DataFile> fileList) {
		// Several files are merged into a MultiFileDataStore, with any file that fails to load
		// logged and left out. A single file is loaded and its stat-summary and test-condition
		// models are built. An empty list returns null.
		DataStore ds = null;
		if (fileList.size() > 1) {
			MultiFileDataStore mf = new MultiFileDataStore();
			ds = mf;
			fileList.forEach( f -> {
				logger.info("Read " + f + " for reports ");
				try {
					DataStore newDs = DataStoreFactory.getInstance().loadDataFile(f);
					mf.addDataStore(newDs);
				} catch (IOException io1) {
					logger.warning(io1.toString());
				}
			});
		} else if (fileList.size() == 1) {
			try {
				RecordBasedDataStore rb = DataStoreFactory.getInstance().loadDataFile(fileList.iterator().next());
				ds = rb;
			    if (rb != null) {
			    	StatSummaryTableModel.makeForDataStore(rb);
			    	TestConditionTableModel.makeForDataStore(rb);
			    } else {
			    	logger.fine("DataStore was null for " + fileList.iterator().next());
			    }
			} catch (IOException io) {
				logger.warning(io.toString());
			}
		}
		return ds;
	}

	/**
	 * Base name from the input file, or the lot id for lot-level reports
	 * @param inputFile
	 * @param lotid
	 * @param reportType
	 * @return
	 */
	private String getReportFileBase(DataFile inputFile, String lotid, String reportType) {
		// Uses the file-name part of the STDF path if it exists on disk, otherwise the string as
		// it is; lot-level types use the lot id instead.
		String fileBase = inputFile.getStdfFile();
		File testForValidFile = new File(fileBase);
		if (testForValidFile.exists()) {
			fileBase = testForValidFile.getName();
		}
		// Depends on current preferences, so a lot-level type that is switched off gets a
		// file-based name.
		if (getLotLevelReports().contains(reportType)) {
			fileBase = lotid;
		}
		return fileBase;
	}

	/**
	 * Make the report for each datatype/file pair, all with the same suffix.
	 * @param ds
	 * @param dataTypesToCreate
	 * @param reportDir
	 * @param outputSuffix
	 * @param outputFileBase
	 * @return
	 */
	private int makeReport(String outputSuffix,
			DataStore ds, Map<String, File> dataTypesToCreate,
			File reportDir, String outputFileBase) {
		int reportsMade = 0;
		for (Map.Entry<String, File> dataType : dataTypesToCreate.entrySet()) {
			// One writeOutputFiles call per data type, each with its own target file.
			DataFileConverter.writeOutputFiles(ds, outputFileBase, dataType.getValue(),
					outputSuffix, ImmutableList.of(dataType.getKey()),
					true, reportDir, false, -1);
			// Recorded only if the file was actually produced, but counted either way.
			if (NewOptionsManager.getInstance().optionIsTrue("Remember Generated Files")
					&& dataType.getValue().exists()) {
				saveGenerated(dataType.getValue());
			}
			reportsMade ++;
		}

		return reportsMade;
	}

	public List<String> getKnownExtracts() {
		return knownExtracts;
	}

	synchronized void setReportState(String name, boolean state) {
		// Clearing the whole cache makes addReports re-read every switch; switching a report on
		// also clears file times so lots are checked again.
		prefs.putBoolean(name, state);
		cachedPrefs.clear(); // Rebuild
		if (state) {
			earliestFileDate.clear(); // Force scan for new report state
		}
	}

	// Filter that keeps no tests
	public TestFilter keepNoTestsFilter = (num, name) -> { return false; };
}
