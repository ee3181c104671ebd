package spry.filemanager;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.MultiFileDataStore;
import spry.model.RecordBasedDataStore;
import spry.model.tables.LotInsertionTableModel;
import spry.model.tables.StatSummaryTableModel;
import spry.model.tables.TestConditionTableModel;
import spry.output.DatabaseConnectionManager;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.StdfRecordTypes;
import spry.reader.stdf.StdfUser;
import spry.util.NewOptionsManager;
import spry.util.RemoteProcessRunner;

/**
 * Scans STDF files, either in a separate process or in this one.
 */
class DBStdfScan implements StdfUser {
	
	/**
	 * Set once an MRR record has been read; the reader checks it to stop early.
	 */
	boolean finishedReading = false;
	
	StdfLotInsertion insertion = null;
	
    static Logger logger = Logger.getLogger("spry.filemanager");

	public DBStdfScan() {
		init();
	}

	private void init() {
	}
	
	/**
	 * Load the file and collect its lot insertions.
	 * 
	 * @param f
	 * @param clearStore
	 * @param includeTests
	 * @return false if the file could not be loaded
	 */
	private boolean scanFile(DataFile f, boolean clearStore, boolean includeTests) {
		ReportRunner rr = ReportRunner.getReportRunner();
        // The result is not used.
        rr.getSubLotLevelReports();
        DataStore ds = null;
        try {
			// An IOException leaves ds null, so the file is reported as not loaded.
			ds = DataStoreFactory.getInstance().loadDataFile(f, null, includeTests ? null : rr.keepNoTestsFilter, false, false);
		} catch (IOException e) {
			logger.warning(e.toString());
		}

        if (ds == null) {
        	logger.info("Null ds " + f.toString());
        	return false;
        }
        
		// Statistics are saved only when tests were kept during loading.
		if (includeTests)
			saveStats(ds);

		List<LotInsertion> lotInsertions = new ArrayList<LotInsertion>();
		String lotid = null;
		for (LotInsertion insertion : ds.getLotInsertions()) {
			lotInsertions.add(insertion);
			if (insertion.getLot() != null) 
				lotid = insertion.getLot().toString();
		}

		logger.info("Before making LotInsertionTableModel");

		LotInsertionTableModel model = new LotInsertionTableModel();
		model.setLotInsertionList(lotInsertions);
		logger.info("after calling setLotInsertionList");
		logger.info("after makeSubLotReports");

		// Frees the loaded records once the lot insertions have been copied.
		ds.clear();
		
		return true;
	}

	@Override
	public void finish() {
	}

	@Override
	public boolean isFinished() {
		return finishedReading;
	}

	@Override
	public DataRecord processRecord(int len, short rectype, short recsub,
			ByteBuffer bb, long offset) {
		// Only MIR and MRR records are read; every other record is skipped and null is returned.
		byte typeId = StdfRecordTypes.getId(rectype, recsub);
		// 3 = MIR, 4 = MRR
		if (typeId == 3) {
			// The MIR creates the insertion; an MRR arriving before any MIR would find insertion
			// null.
			if (insertion == null) 
				insertion = new StdfLotInsertion();

			MIR mir = new MIR();
			mir.readRecord(bb);
			insertion.setMir(mir);
		}
		else if( typeId == 4 ) {
			MRR mrr = new MRR();
			mrr.readRecord(bb);
			insertion.setMrr(mrr);
			finishedReading = true;
		}
		
		return null;
	}

	private void saveStats(DataStore ds) {
		DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
        if( mgr != null ) {
            mgr.getCurrentConnection();
            List<DataStore> dataStoreList = new ArrayList<DataStore>();
            // A multi-file store is split so statistics are made for each inner store.
            if (ds instanceof MultiFileDataStore) {
            	for (DataStore subDs : ((MultiFileDataStore)ds).getDataStores()) {
            		dataStoreList.add(subDs);
            		System.out.println("Add " + subDs);
            	}
            }
            else
            	dataStoreList.add(ds);

            for (DataStore dataStore : dataStoreList) {
            	// Stores that are not record-based are skipped.
            	if( dataStore != null && dataStore instanceof RecordBasedDataStore ) {
                	RecordBasedDataStore rdbs = (RecordBasedDataStore) dataStore;
                    StatSummaryTableModel.makeForDataStore(rdbs);
                    TestConditionTableModel.makeForDataStore(rdbs);
                }
			}
        }
		
	}

	/**
	 * Called to handle reading files using a subprocess; falls back to
	 * scanning them in this process if that fails.
	 */
	public static boolean readInSubProcess(List<File> files) {
		if (files == null)
			return false;
		
		// Holds the same paths as args so the in-process fallback can use them.
		String[] fileStringArray = new String[files.size()];

		List<String> args = Lists.newArrayList();
		int index = 0;
		for (File file : files) {
			args.add(file.getAbsolutePath());
			fileStringArray[index++] = file.getAbsolutePath();
		}
		
		boolean remoteSuccess = false;
		
		// Holds the database connection lock while the child process runs, so this process does
		// not use the connection meanwhile.
		synchronized(DatabaseConnectionManager.getInstance().getCurrentConnection()) {
			try {
				remoteSuccess = RemoteProcessRunner.runRemoteProcess("spry.filemanager.DBStdfScan",
						args,
						logger);
			} catch (InterruptedException e) {
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
		
		// Any failure, interrupt or false result from the child process falls back to scanning
		// here.
		if (!remoteSuccess) {
			remoteSuccess = scanFiles(fileStringArray, false);
		}
		
		return remoteSuccess;
	}

	/**
	 * Scan the files listed in the arguments.
	 * 
	 * @param args List of filenames
	 * @param isRemote Whether this was remotely launched
	 * 
	 * @return success status
	 */
	private static boolean scanFiles(String[] args, boolean isRemote) {
		DBStdfScan scanner = new DBStdfScan();
		boolean success = true;
		
		// Every file is scanned; one that fails makes the result false. An empty list gives true.
		for (int i = 0; i < args.length; ++i ) {
			File file = new File(args[i]);
			success &= scanner.scanFile(new DataFile(file), false, true);
		}
		return success;
	}

	/**
	 * Takes a list of file names and scans them one by one.
	 * 
	 * In the event that the Always Recreate STDF Summary Records option
	 * is set, this routine temporarily disables it while scanning.
	 * 
	 * @param args File names to read.
	 */
	public static void main(String[] args) {
		boolean success = true;
		NewOptionsManager om = NewOptionsManager.getInstance();
		boolean recreateWasTrue = om.optionIsTrue("Always Recreate STDF Summary Records");
		try {
			// The returned value is not used.
			System.getProperty("user.home");

			// Exits with code 2 without scanning when the license check fails.
			if (!StdfFileManager.verifyLicense())
				System.exit(2);

			// The option is turned back on in the finally block, whatever happens while scanning.
			if (recreateWasTrue) {
				om.setOption("Always Recreate STDF Summary Records", Boolean.FALSE);
				System.out.println("Disabled option");
			}

			success = scanFiles(args, true);
		}
		catch( Throwable t ) {
			t.printStackTrace();
			success = false;
		}
		finally {
			if (recreateWasTrue) {
				NewOptionsManager.getInstance().setOption("Always Recreate STDF Summary Records", Boolean.TRUE);
			}
			// Always closes the connection and exits: 0 on success, 1 if a file failed or an
			// exception was thrown.
			DatabaseConnectionManager.getInstance().close();
			System.exit( success ? 0 : 1 );
		}
	}
}
