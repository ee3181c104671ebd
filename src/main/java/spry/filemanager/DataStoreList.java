/*
 * Lists the configured data stores as a one-column table model and drives the discovery of files
 * in them. On construction it prepares the database tables, loads the stores from the DAO and
 * prunes files outside them; it repeats this when the database location changes. Adding a store
 * saves it and starts a thread that attaches a file-system monitor and lists S3 buckets. Each file
 * found is queued on the background processor, which either converts CSV/WAT files or hands the
 * rest to DataStoreFileList.addFile. Store removal runs on that same processor, at priority.
 */
package spry.filemanager;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.TreeMultimap;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.tables.AbstractDataStoreBasedTableModel;
import spry.model.tables.LotInsertionTableModel;
import spry.model.tables.StatSummaryTableModel;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;
import spry.qlc.dao.Dao;
import spry.qlc.dao.DaoSingletonManager;
import spry.qlc.model.FileStore;
import spry.qlc.utils.AwsS3Utils;
import spry.stdf.StdfFileFilter;
import spry.stdf.converter.FormatConverters;
import spry.stdf.converter.StdfMonitor;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;

class DataStoreList extends AbstractDataStoreBasedTableModel<FileStore> {
	public static final String PREGENERATE_STATS = "Pregenerate File Statistics";
	public static final String OLD_WATCH_FOR_CSV="Convert File Store CSV to STDF";
	public static final String WATCH_FOR_CSV="Convert File Store CSV and WAT to STDF";
	private static final int MAX_ADDS=100; //limit on files added per store scan
	/**
	 * Copy-on-write so that scans and removals on other threads can iterate while the list
	 * changes; addStores keeps it sorted.
	 */
	private List<FileStore> dataStores=new CopyOnWriteArrayList<>();
	DataStoreFileList dataStoreFiles=DataStoreFileList.getInstance();
	/**
	 * One monitor per store. While a store has an entry, findFilesInStore does not scan it again;
	 * removal ends the monitor and drops the entry.
	 */
	Map<FileStore, StdfMonitor> monitors=Collections.synchronizedMap(new TreeMap<FileStore,StdfMonitor>());
	boolean keepRunning=true;
	StdfBackgroundProcessor sbp=StdfBackgroundProcessor.getInstance();
	private Logger logger=Logger.getLogger("spry.filemanager");
	/**
	 * Canonical paths of every file queued, per store; the entries are dropped when the store is
	 * removed.
	 */
	Multimap<FileStore,String> triedThisTime=Multimaps.synchronizedMultimap(TreeMultimap.create());





	
	/**
	 * Setup order: the DataFile table is created and orphaned datastorefile rows are removed
	 * before the stores load, then file rows are pruned against the stores just loaded. An SQL
	 * error skips the rest of that setup, but the change listener is still registered.
	 */
	DataStoreList(DaoSingletonManager daoMgr) {
		NewOptionsManager.getInstance().createOption(PREGENERATE_STATS,
				Boolean.FALSE, null);
		NewOptionsManager.getInstance().createOption(WATCH_FOR_CSV,
				Boolean.FALSE, null);

		makeColumnLists();


		final DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
		if (mgr != null) {
		final Connection conn=getConnection();
		try {
		

		final StatSummaryTableModel sst = new StatSummaryTableModel(true);
		sst.makeColumnLists();
		sst.saveToDb();

			
			try (Statement s=conn.createStatement()) {
		s.executeUpdate(DataFile.getTableCreate());
		dataStoreFiles.removeDeletedStoreFiles(s);
			}
		// Commits only when the connection is not auto-committing, so the table changes persist
		// either way.
		if (!conn.getAutoCommit())
			conn.commit();

		
		
			final DatabaseOutput output = new DatabaseOutput(conn);
			reloadTable(output,daoMgr);
			dataStoreFiles.removeDeletedFiles(dataStores,triedThisTime);
			Set<String> dsfCols=new TreeSet<String>();
			dsfCols.add("datastore");
			dsfCols.add("datastorefile");
			dsfCols.add("read_success");
			dsfCols.add("test_result_table");
			output.addMissingColumns(dsfCols,"datastorefile",null);
			
		}catch (SQLException se){logger.warning(se.toString());}
		
		
		
		
		// Only a change of the DatabaseLoc key triggers a full re-initialization: DAOs, orphan
		// cleanup, store list, file list, then a table refresh.
		DatabaseConnectionManager.getInstance().addDbChangeListener(pref ->
		{
			if (pref.getKey().equals("DatabaseLoc")) {
				DatabaseOutput dbOutput=new DatabaseOutput(getConnection());
				StdfFileManager.getInstance().initializeDaos();
				try (Statement st=getConnection().createStatement()) {
					dataStoreFiles.removeDeletedStoreFiles(st);
				} catch (SQLException se){logger.warning(se.toString());}
				reloadTable(dbOutput,StdfFileManager.getInstance().getDaoManager());
				dataStoreFiles.reload();
				refreshStores();
			}
			
		
		});
		} else {
			logger.info("Could not connecton manager in DataStoreList");
		}
		
	}
	
	/**
	 * Replaces the in-memory store list with every store the DAO holds, creating its table first.
	 */
	private void reloadTable(DatabaseOutput output,DaoSingletonManager mgr) {
		Dao<FileStore> dao = mgr.getFileStoreDao();
		dao.createTable();
		
		dataStores.clear();
		dataStores.addAll(dao.getAll());
	}
	
	
	@Override
	protected FileStore getValue(int row, int col) {
		return dataStores.get(row);
	}

	public boolean isCellEditable(int row, int col) {
		return false;
	}

	/**
	 * Editing column 0 with a path string adds that path as a new store; null values and other
	 * columns are ignored.
	 */
	protected void setValue(Object o, int row, int col) {
		if (col == 0 && o != null) {
			addStores(ImmutableList.of(new File((String)o)));
		}
	}

	public int getKeyColumnCount() {
		return 1;
	}

	@Override
	public FileStore getRowUnit(int index){
		logger.info("row unit for "+index+" is "+ dataStores.get(index));
		return dataStores.get(index);
	}
	public int getRowCount() {
		return dataStores.size();
	}
	
	protected void makeColumnLists() {
		final int colsForKey = 1;
		int c = colsForKey;

		columnNames = new String[c];
		columnNames[0] = "DataStore";
		columnTypes = new Class[c];
		columnTypes[0] = FileStore.class;

	}

	public LotInsertionTableModel getFileTableModel() {
		return dataStoreFiles.getFileTableModel();
	}


	private void refreshStores() {
		fireTableDataChanged();
	}

	/**
	 * Runs on the background processor for each queued file. A store removed after the file was
	 * queued is skipped. The original extension is lower-cased, so lot.CSV goes to conversion.
	 * Exceptions are caught and logged here.
	 */
	Consumer<Pair<FileStore, File>> addFile = storeAndFile -> {
		FileStore store = storeAndFile.first;
		File file=storeAndFile.second;
		if (!dataStores.contains(store)) {
			logger.info("Ignore "+file.getName()+" from missing data store ");
			return;
		}
		try {
			String ext=FileUtils.getOriginalExtension(file).toLowerCase();
			if (ext.equals("csv") || ext.equals("wat"))
				makeStdfFromCsv(storeAndFile);
			else
				dataStoreFiles.addFile(file, store);
		} catch (Exception e){
			logger.warning(e.toString());
			}
	};

	/**
	 * A path already present as a store, by FileStore equality, is skipped. Each new store gets
	 * its own scanning thread, and the table refreshes once after the loop.
	 */
	void addStores(List<File> selectedFiles) {
		for (File fi: selectedFiles) {
			FileStore newFs=new FileStore(fi);
			if (!dataStores.contains(newFs)) {
				dataStores.add(newFs);
				Collections.sort(dataStores);
				StdfFileManager.getInstance().getDaoManager().getFileStoreDao().save(newFs);
				new Thread(()->findFilesInStore(newFs,addFile)).start();
				try {
					logger.info("add data store "+fi.getCanonicalPath());
				}catch (IOException io){
					logger.warning(io.toString());
				}
			}
		}
		refreshStores();
	}
	
	
	/**
	 * Out-of-range indexes are ignored. Removal is queued as a priority action, and file adds that
	 * run after it fail the missing-store check in addFile.
	 */
	public void removeStore(Integer i) {
		if (i < 0 || i >= dataStores.size())
			return;
		sbp.addPriorityAction(dataStores.get(i), removeStoreOffline);
	}
	
	/**
	 * Ends the store's monitor so it stops reporting files. It then prunes file rows against the
	 * remaining stores and clears the store's tried entries.
	 */
	private Consumer<FileStore> removeStoreOffline= f ->
	{
		dataStores.remove(f);
		StdfMonitor monitor=monitors.remove(f);
		if (monitor!=null)
			monitor.endLoop();
		StdfFileManager.getInstance().getDaoManager().getFileStoreDao().delete(f);
		DataStoreFileList.getInstance().removeDeletedFiles(dataStores, triedThisTime);
		Collection<String> removedValues=triedThisTime.removeAll(f);
		logger.fine(String.format("Removed %d values from seen list", removedValues.size()));

		dataStoreFiles.reload();
		refreshStores();
		logger.info("Removed datastore "+f);
		logCounts();
	};
	
	/**
	 * Runs on the caller's thread, one store after another; stores that already have a monitor
	 * return at once.
	 */
	public void addNewFilesInAllStores() {
		for (FileStore f:dataStores)
			findFilesInStore(f,addFile);
	}
	
	
	/*
	 * Synchronized so that stores are not scanned by several threads at once.
	 */
	private synchronized void findFilesInStore(FileStore store,
			Consumer<Pair<FileStore, File>> fileAction) {
		try {
		if (store==null || fileAction==null)
			return;
		logger.fine("Read store "+store);
		StdfMonitor monitor=null;
		// A store that has a monitor has already been scanned; returning here keeps it to one
		// monitor and one scan.
		if (monitors.containsKey(store)) 
			return;
		
		// The callback registers new subdirectories with this same monitor and queues files. The
		// last argument queues a database delete for paths reported as removed.
		monitor=new StdfMonitor(store.getStore().toPath(), 
				path ->{
					File file=path.toFile();
					if (file.isDirectory()) {
						addDirMonitor(file, store);
					}
					else {
						sendAddAction(file.getAbsoluteFile(), store, fileAction);
			}
			return false;},
				null,
				path -> DataStoreFileList.getInstance().addDelete(path.toFile())
					);
		// Recorded before the scan so that addDirMonitor can find it from the callback.
		monitors.put(store,monitor);
		final StdfMonitor finalMonitor=monitor;
		new Thread(()->finalMonitor.run()).start();
		
		ArrayDeque<File> dirList=new ArrayDeque<File>();
		dirList.add(store.getStore());
		// Fetched once per scan and passed to checkFileInStore, which decides for each bucket file
		// whether to queue it.
		Map<String,Long>alreadyHaveList=dataStoreFiles.getAlreadyHaveFileList();
		if (NewOptionsManager.getInstance().optionIsTrue(WATCH_FOR_CSV)) {
			StdfFileFilter filter=new StdfFileFilter();
			filter.setIncludeCsv(true);
			monitor.setFilter(filter);
		}
		int added=0;
		// The cap is tested only before each directory entry, so a bucket listing is queued in
		// full. With 150 new files in one bucket, all 150 are sent and added reaches 150.
		while (dirList.size() >0 && added <= MAX_ADDS ) {
			File nextFile=dirList.removeFirst();
			// A path that does not exist locally but names an S3 location is listed through its
			// bucket. A throw for one file is logged and the rest continue.
			if (!nextFile.exists() && DataStoreFactory.isS3Path(nextFile)) {
				final List<File>filesInBucket=AwsS3Utils.getFilesInBucket(nextFile);
				for (File f:filesInBucket) {
					try {
					if (store.checkFileInStore(f, alreadyHaveList)) {
						sendAddAction(f, store, fileAction);
						added++;
					}
					
					}catch (Throwable t) {
						logger.warning("Possible problem with "+f.getName() +
								": "+t.toString());
					}
				}		
			}
			// Local directories are handed to the monitor, which reports their files through the
			// callback above.
			if (nextFile.isDirectory()) {
				if (!monitor.watchingPath(nextFile.getAbsoluteFile().toPath())) {
					monitor.registerDir(nextFile.getAbsoluteFile().toPath());
				}
			}
		}
				
		
		logger.fine("Finished trying "+store);

	} catch (Throwable tr) {tr.printStackTrace();}
	}
	
	/**
	 * Reached from the monitor callback. If the store was removed meanwhile, its monitor is gone
	 * and the directory is not registered.
	 */
	private void addDirMonitor(File file,FileStore store) {
		StdfMonitor monitor=monitors.get(store);
		if (monitor==null) {
			logger.info("Unexpected missing monitor for "+store);
			return;
		}
		if (!monitor.watchingPath(file.getAbsoluteFile().toPath())) {
			monitor.registerDir(file.getAbsoluteFile().toPath());
		}
	}
	

	/**
	 * Converts a CSV or WAT file to STDF in a generated_stdf folder beside it. For example,
	 * /d/lot1.csv writes into /d/generated_stdf and the source becomes /d/lot1.csv_processed. If
	 * the converter returns nothing, the source is marked ignored and left in place. A failed
	 * rename is only logged.
	 */
	private void makeStdfFromCsv( Pair<FileStore,File> storeAndFile) {
		File file=storeAndFile.second;
		File generateDir=new File(file.getParent(),"generated_stdf");
		if (!generateDir.exists()) 
			generateDir.mkdir();
		logger.info("Generate dir is "+generateDir.getAbsolutePath());
		Pair<DataFile,DataStore>dfPair=FormatConverters.getInstance().
				getConverter(FileUtils.getOriginalExtension(file)).
				apply(file, generateDir);
		DataFile df=dfPair==null ? null:dfPair.first;
		if (df==null) {
			dataStoreFiles.setIgnoreFile(file);
			return;
		}
		logger.info("Need to make stdf from "+file.getAbsolutePath()+" here");
		logger.info("Made "+df.getSourceFile().getAbsolutePath());
		File newCsv=new File(file.getParent(),file.getName()+"_processed");
		try {
			Files.move(file, newCsv);
			logger.info("Moved "+file.getAbsolutePath()+ " to "+newCsv.getAbsolutePath());
		} catch (IOException io)
		{
			logger.warning(io.toString());

		}
	}
		
	/**
	 * Records the canonical path before queueing. If the path cannot be resolved, the file is
	 * neither recorded nor queued.
	 */
	private void sendAddAction(File f,FileStore store,Consumer<Pair<FileStore,File>>fileAction) {
		logger.info("Add "+f);
		try {
			
			triedThisTime.put(store, f.getCanonicalPath());
			final Pair<FileStore,File> args=new Pair<FileStore, File>(store,f);
			sbp.addAction(args, fileAction);
		} catch (IOException io) {
			logger.warning(io.toString());

		}

	}
	
	void logCounts() {


	}

	public void reload() {
		dataStoreFiles.reload();	
	}
	
	/**
	 * Asks the manager for its current connection on every call, so callers follow a switched
	 * database.
	 */
	private Connection getConnection() {
		final DatabaseConnectionManager mgr=DatabaseConnectionManager.getInstance();

		return mgr.getCurrentConnection();
	}
	

	
}
