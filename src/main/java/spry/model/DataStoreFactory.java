package spry.model;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.input.DataRecord;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.model.test.TestFilter;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.StdfRecordTypes;
import spry.reader.stdf.StdfUser;

/**
 * Loads whole files into data stores.
 */
public class DataStoreFactory {
	private static final DataStoreFactory instance = new DataStoreFactory();

	public static DataStoreFactory getInstance() {
		return instance;
	}

	/**
	 * Whether the file stands for an S3 object: /s3/REGION/BUCKET/KEY.
	 */
	public static boolean isS3Path(File file) {
		// Built from the platform separator, so the prefix is /s3/ on Unix and \s3\ on Windows.
		return file.getPath().startsWith(File.separator + "s3" + File.separator);
	}

	public RecordBasedDataStore loadDataFile(DataFile file) throws IOException {
		return loadDataFile(file, null, null, false, false);
	}

	/**
	 * Loads every record of the file except the test records (PTR, MPR, FTR) the filter refuses;
	 * a null filter keeps them all. Test statistics are kept when
	 * BasicSummaryList.isUseSummaryStatsGenerator(). The listener and the two flags are not used:
	 * the callers pass null and false.
	 *
	 * @throws IOException when the file cannot be read
	 */
	public RecordBasedDataStore loadDataFile(DataFile file, Object listener, TestFilter filter, boolean flag1, boolean flag2) throws IOException {
		RecordBasedDataStore ds = new RecordBasedDataStore(file);
		// A failed read becomes an exception, so a caller never receives a partly filled store.
		if (!DataFileIterator.readOneFile(file, new StoreLoader(ds, filter))) {
			throw new IOException("Could not read " + file.getSourceFile());
		}
		return ds;
	}

	/**
	 * Fills a store as the file streams past: a lot insertion per MIR, a part per PIR..PRR.
	 */
	private static class StoreLoader implements StdfUser {
		private RecordBasedDataStore ds;
		private TestFilter filter;
		/**
		 * Read once per file, when the loader is made.
		 */
		private boolean keepStats = BasicSummaryList.isUseSummaryStatsGenerator();
		private StdfLotInsertion insertion;
		/**
		 * The part open at each head and site, between its PIR and its PRR.
		 */
		private Map<TesterHeadSite, PartInsertion> openParts = new HashMap<>();
		private String waferId;

		StoreLoader(RecordBasedDataStore ds, TestFilter filter) {
			this.ds = ds;
			this.filter = filter;
		}

		@Override
		public DataRecord processRecord(int len, short rectype, short recsub, ByteBuffer bb, long offset) {
			DataRecord r = StdfRecordTypes.decode(rectype, recsub, bb);
			// Records that decode returns null for are left out of the store.
			if (r == null) {
				return null;
			}
			String type = r.getType();
			boolean isTest = type.equals("PTR") || type.equals("MPR") || type.equals("FTR");
			// A refused test record is dropped before it is stored or added to an insertion or a
			// part.
			if (isTest && filter != null && !filter.accept(StdfLotInsertion.value(r, "test_num"), (String) r.get("test_txt"))) {
				return null;
			}
			ds.records.add(r);
			// Each MIR starts a new lot insertion. Records before the first MIR are stored but
			// belong to no insertion.
			if (type.equals("MIR")) {
				insertion = new StdfLotInsertion(ds.getDataFile(), keepStats);
				ds.lotInsertions.add(insertion);
			}
			if (insertion != null) {
				insertion.addRecord(r);
			}
			if (type.equals("WIR")) {
				// This wafer id goes to every later PIR until the next WIR.
				waferId = (String) r.get("wafer_id");
			} else if (type.equals("PIR") || type.equals("PRR") || isTest) {
				TesterHeadSite hs = new TesterHeadSite((int) StdfLotInsertion.value(r, "head_num"), (int) StdfLotInsertion.value(r, "site_num"));
				if (type.equals("PIR")) {
					// A second PIR at the same head and site replaces the open part, which then
					// never reaches parts.
					openParts.put(hs, new PartInsertion(hs.getHead(), hs.getSite(), waferId));
				} else if (isTest) {
					// A test record with no open part at its head and site is stored but tied to
					// no part.
					if (openParts.containsKey(hs)) {
						openParts.get(hs).getResults().add(r);
					}
				} else {
					// The PRR closes the part; a PRR without a PIR adds nothing to parts.
					PartInsertion part = openParts.remove(hs);
					if (part != null) {
						part.setPrr(r);
						ds.parts.add(part);
					}
				}
			}
			return r;
		}

		@Override
		public void finish() {
		}

		@Override
		public boolean isFinished() {
			return false;
		}
	}
}
