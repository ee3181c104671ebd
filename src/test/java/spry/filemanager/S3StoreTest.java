/*
 * Runs a data store on an S3 bucket served by the TestS3 process from a temporary folder. A child
 * program first checks that the bucket lists its two keys. Key a.stdf is then read in this
 * process, so adding the bucket as a store queues only lot/b.stdf. The test checks this through
 * the "spry.filemanager" logger's messages. The finally block removes the handler and stops the
 * process.
 */
package spry.filemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.common.collect.ImmutableList;

import spry.qlc.utils.AwsS3Utils;
import spry.qlc.utils.TestS3;
import spry.util.RemoteProcessRunner;

/** A data store on an S3 bucket of the stand-in (TestS3). */
class S3StoreTest {
	/**
	 * A File that stands for the bucket; keys are addressed under it, as in new File(BUCKET,
	 * "lot/b.stdf").
	 */
	static final File BUCKET = AwsS3Utils.makeFileRepresentingBucket(TestS3.BUCKET, TestS3.REGION);

	/** Child: exits 0 when it lists the bucket's two STDF keys. */
	public static void main(String[] args) {
		// Exit code 0 for exactly two keys, 1 otherwise, which runRemoteProcess turns into true or
		// false.
		System.exit(AwsS3Utils.getFilesInBucket(BUCKET).size() == 2 ? 0 : 1);
	}

	@Test
	void newKeysAreQueuedOnceAndKeysReadBehindTheLicenceAreNot(@TempDir Path dir) throws Exception {
		Process standIn = TestS3.start(dir);
		// Copy-on-write, because log messages arrive from background threads while the test reads
		// the list.
		List<String> lines = new CopyOnWriteArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord r) { lines.add(r.getMessage()); }
			public void flush() {}
			public void close() {}
		};
		Logger logger = Logger.getLogger("spry.filemanager");
		logger.addHandler(handler);
		DataStoreList storeList = StdfFileManager.getInstance().storeList;
		try {
			assertTrue(RemoteProcessRunner.runRemoteProcess(S3StoreTest.class.getName(), List.of(), logger));
			File a = new File(BUCKET, "a.stdf"), b = new File(BUCKET, "lot/b.stdf");
			assertTrue(StdfScan.scanFiles(new String[] { a.getPath() }, false, false));
			StdfScanClient.readJsonFile(new File(System.getProperty("user.home"), "qc/json/a.stdf.json"), a);
			storeList.reload();
			assertTrue(DesktopTest.hasLot("LOT1"));
			// Column 16 must equal the byte length of a.stdf in the temporary folder that TestS3
			// serves.
			assertEquals(dir.resolve("a.stdf").toFile().length(), DesktopTest.rows().getValueAt(DesktopTest.rows().getRowForFile(a), 16));

			storeList.addStores(ImmutableList.of(BUCKET));
			// a is known, so only b is queued; the scan child refuses without a licence
			DesktopTest.waitFor("b marked bad", () -> lines.contains("Scan failed for " + b));
			// the store has its monitor now, so it is not listed again
			storeList.addNewFilesInAllStores();
			// Exactly one "Add /s3" message, for b: the extra scan of all stores lists nothing
			// new.
			assertEquals(List.of("Add " + b), lines.stream().filter(l -> l.startsWith("Add /s3")).toList());
			for (int i = 0; i < storeList.getRowCount(); i++)
				if (storeList.getRowUnit(i).getStore().equals(BUCKET))
					storeList.removeStore(i);
			DesktopTest.waitFor("store removed", () -> !DesktopTest.hasLot("LOT1"));
		} finally {
			logger.removeHandler(handler);
			TestS3.stop(standIn);
		}
	}
}
