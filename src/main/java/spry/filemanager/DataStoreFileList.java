/*
 * Keeps one shared table model of the files already read into the database, and decides which
 * files in the data stores still need reading. Callers pass candidate files to addFile. It checks
 * each one against the model rows and two in-memory sets of bad and duplicate files, reads new
 * ones in a subprocess, and reloads the model from the database. Deletions are not run inline;
 * they are queued on the shared background processor. getAlreadyHaveFileList gives the
 * path-to-size map that store scans use to skip files already on record.
 */
package spry.filemanager;

import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.model.LotInsertion;
import spry.model.tables.LotInsertionTableModel;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;
import spry.output.DatabaseUtils;
import spry.qlc.model.FileStore;
import spry.qlc.model.FileStoreFile;
import spry.util.NewOptionsManager;

public class DataStoreFileList {
	public static final String REMOVE_FILES_OUTSIDE_DATA_STORES = "Remove Deleted Files From Dashboard";
	private Logger log=Logger.getLogger("spry.filemanager");
	/**
	 * Background processor that receives the queued database deletes.
	 */
	private StdfBackgroundProcessor sbp=StdfBackgroundProcessor.getInstance();
	private LotInsertionTableModel fileTableModel; //contains known files
	/**
	 * Files whose subprocess scan failed or whose conversion produced nothing. They are held only
	 * in memory, so they are skipped until the process restarts.
	 */
	private Set<File> knownBadFiles=new HashSet<File>();
	private Set<File> dupFiles=new HashSet<File>(); //files that were read but produced no new entry
	private static DataStoreFileList instance;
	
	/**
	 * Builds the instance lazily on first use, checking again inside the class lock so that two
	 * racing threads create only one.
	 */
	public static DataStoreFileList getInstance() {
		if (instance==null)
			synchronized(DataStoreFileList.class) {
				if (instance==null)
					instance=new DataStoreFileList();
			}
		return instance;
	}
	
	/**
	 * Order matters here: the database table is aligned with the model's columns before any rows
	 * are read back from it.
	 */
	private DataStoreFileList() {
		fileTableModel=new LotInsertionTableModel();
		updateLotInsertionTable();
		fileTableModel.loadFromDb();
	}
	
	private void createTable(Statement st) throws SQLException {
		st.execute(DataFile.getTableCreate());
	}
	
	public boolean isRemoveDeleted() {
		return NewOptionsManager.getInstance().optionIsTrue(REMOVE_FILES_OUTSIDE_DATA_STORES);
	}
	
	/**
	 * Deletes the datastorefile rows whose datastore no longer appears in the datastore table. The
	 * DataFile table is created first so the delete has a table to run against. SQL errors are
	 * printed and logged, not rethrown.
	 */
	public void removeDeletedStoreFiles(Statement statement) {
		try {
			createTable(statement);
			if (DatabaseUtils.tableExists("datastore")) {
			final String query="delete from datastorefile "+ 
			" where not exists (select 1 from datastore ds "+ 
			"where ds.datastore=datastorefile.datastore)";
			statement.executeUpdate(query);
			}
		} catch (SQLException s){
			s.printStackTrace();
			if (s.getMessage()!=null)
				log.warning(s.getMessage());
		}
	}
	
	/**
	 * Queues the database delete for the file on the background processor; the log line records
	 * the queueing.
	 */
	public void addDelete(File f) {
		sbp.addAction(f, target -> fileTableModel.deleteInDb(f));
		log.info("Add delete in db file"+f.getAbsolutePath());

	}
	
	/**
	 * Walks the rows from last to first. A row whose file (column 5) lies outside every store's
	 * canonical path is queued for delete. A file inside a store is queued only if it no longer
	 * exists and the remove-deleted option is on. Containment is a string prefix test, so with a
	 * store at /data/a, the file /data/ab/x.stdf also counts as inside.
	 */
	public void removeDeletedFiles(Collection<FileStore> dataStores,Multimap<FileStore,String> triedThisTime) {
		try {
			boolean removeDeleted=isRemoveDeleted();
				for (int i=fileTableModel.getRowCount()-1; i>=0; i--) {
				File f=(File)fileTableModel.getValueAt(i, 5);
				if (f!=null) {
				String fPath=f.getCanonicalPath();
				boolean foundDs=false;
				for (FileStore ds: dataStores)
					if (fPath.startsWith(ds.getStore().getCanonicalPath())) {
						foundDs=true;
						break;
					}
				if (foundDs==false) {
					log.info("Need to delete "+f.getCanonicalPath());
					sbp.addAction(i, fileIndex -> {fileTableModel.deleteInDb(f);});

				} else {
					if (!f.exists() && removeDeleted) {
						addDelete(f);
					}
				}
				}
			}
		} catch (Exception e)
		{
			// Any exception, such as a canonical path that cannot be resolved, ends the walk for
			// all remaining rows.
			e.printStackTrace();
		}

		
	}
	
	public LotInsertionTableModel getFileTableModel() {
		return fileTableModel;
	}

	/**
	 * Points the database output at a table named after the model class and adds any model columns
	 * the table lacks. Failures are only logged, so construction goes on with the existing table.
	 */
	private void updateLotInsertionTable() {
		try {
			final DatabaseConnectionManager mgr=DatabaseConnectionManager.getInstance();
			final DatabaseOutput output=new DatabaseOutput(mgr.getCurrentConnection());
			output.setTableForModel(fileTableModel, fileTableModel.getClass().getSimpleName());
			output.addMissingColumns(fileTableModel);
			} catch (Exception ex) {
				log.warning(ex.toString()+ " in "+"updateLotInsertionTable");
			ex.printStackTrace();
			}
	}
	/**
	 * Swaps in the list of a newly constructed model that has not been loaded from the database.
	 */
	public void setEmptyList() {
		final LotInsertionTableModel newFTM=new LotInsertionTableModel();
		fileTableModel.setLotInsertionList(newFTM.getLotInsertionList());
	}
	
	
	/**
	 * Reloads rows from the database but keeps the current list when the row count and every
	 * column-6 file match by position. Check marks in column 0 are restored by row index, not by
	 * file. For example, if rows 0 and 2 were checked and the new list has three rows, rows 0 and
	 * 2 are checked again even if other files now sit there; marks past the new end are dropped.
	 */
	public void reload() {
		BitSet bs=null;
		if (fileTableModel!=null && fileTableModel.getRowCount() >0) {
		bs=new BitSet(fileTableModel.getRowCount());
		int maxIndex=fileTableModel.getRowCount()-1;
		for (int i=0; i <= maxIndex; i++) 
			if (i>=fileTableModel.getRowCount())
				continue;
			else {
				Boolean b=(Boolean)fileTableModel.getValueAt(i, 0);
		if (b==Boolean.TRUE)
			bs.set(i);
			}
		}
		final LotInsertionTableModel newFTM=new LotInsertionTableModel();
		newFTM.loadFromDb();
		if (newFTM.getRowCount()==fileTableModel.getRowCount()) {
			boolean matched=true;
			for (int i=0; i<newFTM.getRowCount() && matched; i++) {
				File newValue=(File)newFTM.getValueAt(i, 6);
				File oldValue=(File)fileTableModel.getValueAt(i, 6);
				if (!Objects.equals(oldValue, newValue))
					matched=false;
				
			}
			if (matched) {
				log.fine("Don't need to refresh");
				return;
			}
		}
		
		fileTableModel.setLotInsertionList(newFTM.getLotInsertionList());
		if (bs!=null) 
			for (int i=bs.nextSetBit(0);i>=0; i=bs.nextSetBit(i+1)) {
				if (i>=fileTableModel.getRowCount())
					break;
				fileTableModel.setValueAt(Boolean.TRUE,i, 0);
			
			}
	}


	public void setIgnoreFile(File file) {
		knownBadFiles.add(file);	
	}
	
	/**
	 * A file can be ignored if it is marked bad, if a row's stored STDF path string equals its
	 * canonical path, or if a row's source File equals it. Rows with no LotInsertion or no source
	 * file are skipped. Unlike addFile, this check ignores the duplicate set and the name-and-size
	 * test.
	 */
	public boolean canIgnoreFile(File file) throws IOException {

		if (knownBadFiles.contains(file)) {
			log.fine("Ignore "+file.getName());
			return true;
		}
		for (int knownFileIndex=0; knownFileIndex< getFileTableModel().getRowCount();
				knownFileIndex++) {
			
			final LotInsertion li=getFileTableModel().getRowUnit(knownFileIndex);
			String knownFile=null;
			if (li==null) {log.fine("Null LotInsertion or file in table");
			continue;}
			if (li.getSourceFile()==null) {log.fine("Null LotInsertion or file in table");
			continue;}
			knownFile=li.getSourceFile().getStdfFile();
			
			
			if (knownFile != null && knownFile.equals(file.getCanonicalPath())) {
				log.fine("found known "+file.getCanonicalPath());
				return true;
			}

			File knownFilePath=li.getSourceFile().getSourceFile();
			if (knownFilePath !=null && knownFilePath.equals(file)) {
				log.fine("found known "+file.getCanonicalPath());
				return true;
			}
		
		} //end for all know files so far
		return false;
	}
	
	//see if we can ignore this, either because we know we don't have a chance
	//with this file or because we already have a corresponding file
	public boolean addFile(File file,FileStore store) throws IOException, SQLException {
		// Returns false for anything that needs no reading. True means a read was attempted,
		// whether or not the scan succeeded.
		if (file.isDirectory())
			return false;
		if (knownBadFiles.contains(file) || dupFiles.contains(file)) {
			log.fine("Ignore "+file.getName());
			return false;
		}
		
		final FileStoreFile fsf=new FileStoreFile(store,file);
		// Row count before the read; after the reload it tells whether the file produced a new
		// row.
		int liCount=getFileTableModel().getRowCount();
		for (int knownFileIndex=0; knownFileIndex< liCount;
				knownFileIndex++) {
			
			String knownFile=null;
			final LotInsertion li=getFileTableModel().getRowUnit(knownFileIndex);

			if (li !=null && li.getSourceFile() != null) 
				knownFile=li.getSourceFile().getStdfFile();


			if (knownFile != null && knownFile.equals(file.getCanonicalPath())) {
				log.fine("found known "+file.getCanonicalPath());
				return false;
			}

			File knownFilePath=(li==null || li.getSourceFile()==null)?null:li.getSourceFile().getSourceFile();
			if (knownFilePath !=null) {
				if (knownFilePath.equals(file)) {
					log.fine("found known "+file.getCanonicalPath());
					return false;
				} else { //possibly need to recheck in case of duplicates
					// Only the known name is upper-cased, so a match needs the new name to be in
					// upper case already. If the known file still exists and both lengths agree,
					// e.g. 2048 bytes each, the new file counts as a copy already on record.
					if (knownFilePath.getName().toUpperCase().equals(file.getName())) {
						if (knownFilePath.exists() && knownFilePath.length()==file.length())
							return false;
					}

				}
			}
		
		} //end for all know files so far
		
		List<File> files=new ArrayList<File>(1);
		files.add(file);
		log.info("Need to read "+file.getAbsolutePath());
		// The scan runs in a separate process. A failure marks the file bad so later scans skip
		// it.
		if (!StdfScanClient.readInSubProcess(files)) {
				log.info("Scan failed for "+file);
				knownBadFiles.add(file);
		} else {
			reload();
			// An unchanged count with no row for this file means the read added nothing, e.g. 40
			// rows before and after, so the file joins the duplicate set.
			if (liCount ==fileTableModel.getRowCount()) {
				if (fileTableModel.getRowForFile(file) == -1) {
					log.info("Did not find a new entry for "+file.getAbsolutePath()+
							", mark as unneeded, probably this was a duplicate");
					dupFiles.add(file);
				}
			}
			}
		// The file's link to its store is saved after either outcome, including a failed scan.
		reload();
			StdfFileManager.getInstance().getDaoManager().getFileStoreFileDao().save(fsf);
		return true;
		
		
	}// end addFile

	public void logCounts() {
		log.info("file table has "+fileTableModel.getRowCount()+ " rows ");
	}
	
	/**
	 * Retrieve the entire list of current files from the database.
	 * 
	 * @return Map: filename to size. This also has normalized file name which is
	 * currently used to check for duplicates.
	 */
	public Map<String,Long> getAlreadyHaveFileList() {
		// Each row is stored under both the store-file path and the normalized name, so a lookup
		// by either finds the size. For .gz and .stdgz paths the bare name is a third key:
		// /s/lot7.stdgz also gives lot7.stdgz. A later row with the same key overwrites the
		// earlier size.
		log.finer("enter getAlreadyHaveFileList");
		Map<String,Long> fileSizes=new HashMap<String,Long>();
		final DatabaseConnectionManager connMgr=DatabaseConnectionManager.getInstance();
		// The query runs under the connection manager's lock. On an SQL error the map holds
		// whatever rows were read before the failure.
		synchronized(connMgr) {
		
		try (Statement stmt=connMgr.getCurrentConnection().createStatement()) {
			String query="select df.datastorefile,\"Normalized_File_Name\",\"File_Size\""
			+"  from datastorefile df,lotinsertiontablemodel li where  "
			+"  \"Containing File\"=datastorefile ";
			
			ResultSet rs=stmt.executeQuery(query);
			while (rs.next()) {
				Long size=rs.getLong(3);
				String storeFilePath = rs.getString(1);
				fileSizes.put(storeFilePath, size);
				fileSizes.put(rs.getString(2),size);
				if (storeFilePath.toLowerCase().endsWith(".gz") || storeFilePath.toLowerCase().endsWith(".stdgz")) { 
					File f1=new File(storeFilePath);
					fileSizes.put(f1.getName(), size);
				}
			}
			rs.close();
		} catch (SQLException se) {
			log.warning(se.toString());
			se.printStackTrace();
		}
		}
		log.finer("exit getAlreadyHaveFileList");

		return fileSizes;
	}





}
