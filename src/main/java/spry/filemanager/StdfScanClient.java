/*
 * Runs StdfScan in a separate process over a list of files, then imports the JSON it wrote for
 * each into the database. readInSubProcess holds the current database connection's monitor for the
 * whole run, launches the scan and passes each source's matching JSON file to readJsonFile.
 * readJsonFile deserializes lot insertions with custom Gson adapters, saves each insertion, its
 * program and its combined summary statistics, and then deletes the JSON. Both sides must resolve
 * the same output path from the jsonDir preference and the source file name.
 */
package spry.filemanager;

import com.google.common.collect.Lists;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import spry.input.DataFile;
import spry.model.ActualLotInsertion;
import spry.model.BasicSummary;
import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.bin.BinSummaryList;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.DefaultPartResultHolder;
import spry.model.part.PartInsertion;
import spry.model.tables.LotInsertionTableModel;
import spry.model.tables.StatSummaryTableModel;
import spry.model.util.BinSummaryListGsonAdapter;
import spry.model.util.DataFileTypeAdapter;
import spry.model.util.DefaultPartResultHolderTypeAdapter;
import spry.model.util.PartInsertionTypeAdapter;
import spry.output.DatabaseConnectionManager;
import spry.util.RemoteProcessRunner;

public class StdfScanClient {
	private static Logger log = Logger.getLogger("spry.filemanager");
	static Preferences prefs = Preferences.userNodeForPackage(ReportRunner.class);
	/**
	 * Read once when the class loads, so a later preference change is not seen here, unlike
	 * StdfScan, which reads it on each call.
	 */
	static File jsonDir = new File(prefs.get("jsonDir", System.getProperty("user.home") + File.separator + "qc" + File.separator + "json"));
	
	public static void readJsonFile(File jsonFile, File sourceFile) {
		
		try {
			if (!jsonFile.exists()) {
				return;
			}
	
			Gson gson = new GsonBuilder()
					.registerTypeAdapter(BinSummaryList.class, new BinSummaryListGsonAdapter()).registerTypeAdapter(DefaultPartResultHolder.class, new DefaultPartResultHolderTypeAdapter()).registerTypeAdapter(PartInsertion.class, new PartInsertionTypeAdapter()).registerTypeAdapter(DataFile.class, new DataFileTypeAdapter()).serializeSpecialFloatingPointValues().create();

			BufferedReader br = new BufferedReader(new FileReader(jsonFile));
			try {
				ActualLotInsertion[] insertions = gson.fromJson(br, ActualLotInsertion[].class);
				// Nulling br after closing stops the finally block from closing it a second time.
				br.close(); // all done reading .json
				br = null;
				String lotId = null;
				for (LotInsertion li : insertions) {
					// Insertions without a source file are skipped with a warning; the rest of the
					// array is still imported.
					if (li.getSourceFile() == null || li.getSourceFile().getSourceFile() == null) {
						log.warning("File " + sourceFile.getAbsolutePath() + " did not read as a valid file, ignorning");
						continue;
					}
					
					// A missing lot or lot id becomes the literal "null", so later saves always
					// see a lot id.
					if (li.getLot() == null) {
						li.setLot(new Lot("null"));
					} else if (li.getLot().getLotid() == null) {
						li.getLot().setLotid("null");
					}
					LotInsertionTableModel.saveLotInsertion(li);
					if (li.getProgram().getId() != null) {
						log.info("Already know about program ");
					}
		            
		            // The program is saved whether or not it already has an id.
		            StdfFileManager.getInstance().getDaoManager().getProgramDao().save(li.getProgram());
		            
					
					StatSummaryTableModel stm = new StatSummaryTableModel(true);
					Collection<BasicSummary<TesterHeadSite>> summaries = li.getPartResultHolder().getBasicSummaryList().getCombinedSummaries().values();
					stm.setSummaries(summaries, sourceFile.getAbsolutePath());
					stm.saveToDb();
					if (li.getLot() == null) {
						log.warning("Lotid is null for " + sourceFile.getName());
					}
					else
						lotId = li.getLot().getLotid();
				}

				// Reached only when every insertion was processed without an exception; otherwise
				// the JSON stays on disk.
				jsonFile.delete();
			}
			catch (StackOverflowError soe) {
				// A stack overflow while parsing or saving is printed and swallowed, leaving the
				// JSON file in place.
				soe.printStackTrace();
			}
			catch (JsonSyntaxException jse) {
				log.warning("Json exception reading " + jsonFile.getAbsolutePath());
				log.warning(jse.toString());
				// Syntax and state errors are logged and rethrown; readInSubProcess catches them
				// as RuntimeException and reports failure.
				throw jse;
			}
			catch (IllegalStateException ise) {
				log.warning("IllegalStateException exception reading " + jsonFile.getAbsolutePath());
				throw ise;
			}
			
			finally {
				if (br != null)
					br.close();
			}
		}
		catch (IOException ioe) {
			// An IOException while opening or closing the reader is printed and not reported to
			// the caller.
			ioe.printStackTrace();
		}
	}

	// Start a separate process to read "files" and read in the data
	public static boolean readInSubProcess(List<File> files) {
		if (files == null)
			return false;
		String[] fileStringArray = new String[files.size()];
		List<String> args = Lists.newArrayList();
		List<DataFile> dataFiles = new ArrayList<DataFile>();
		int index = 0;
		for (File file : files) {
			args.add(file.getAbsolutePath());
			fileStringArray[index++] = file.getAbsolutePath();
			dataFiles.add(new DataFile(file));
		}
		boolean remoteSuccess = false;

		// The connection's monitor is held while the subprocess runs and its output is imported,
		// so other code synchronizing on that connection waits.
		synchronized (DatabaseConnectionManager.getInstance().getCurrentConnection()) {
			try {
				// StdfScan receives only paths, so its "-allstats" flag is never set from here.
				remoteSuccess = RemoteProcessRunner.runRemoteProcess("spry.filemanager.StdfScan", args, log);
				if (remoteSuccess) {
					File jsonFile;
					for (DataFile df : dataFiles) {
						if (df == null) {
							log.info("Null DataFile in StdfScanClient");
						} else {
							jsonFile = makeOutputFile(df);
							if (jsonFile.exists()) {
								// A file that fails to import makes the result false; the others are still read.
								try {
									readJsonFile(jsonFile, df.getSourceFile());
								} catch (RuntimeException e) {
									log.warning(e.toString());
									remoteSuccess = false;
								}
							} else {
								// A missing JSON output is printed to stderr but does not change
								// the result.
								System.err.format("Expected file %s does not exist\n", jsonFile.getAbsolutePath());
							}
						}
					}
				}
			} 
			catch (InterruptedException e) {
				// Restores the interrupt flag; the result is whatever remoteSuccess held, false if
				// runRemoteProcess was interrupted before returning.
				Thread.currentThread().interrupt();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return remoteSuccess;

	}

	/**
	 * Same naming as StdfScan's makeOutputFile, e.g. lot7.stdf maps to lot7.stdf.json in jsonDir.
	 */
	private static File makeOutputFile(DataFile f) {

		if (!jsonDir.exists()) {
			jsonDir.mkdirs();
		}
		return new File(jsonDir, f.getSourceFile().getName() + ".json");
	}

	/**
	 * Excludes no class and no field.
	 */
	private static class NoExclusionStrategy implements ExclusionStrategy {
		public boolean shouldSkipClass(Class<?> clazz) {

			return false;
		}

		public boolean shouldSkipField(FieldAttributes f) {
			return false;
		}
	} 
}
