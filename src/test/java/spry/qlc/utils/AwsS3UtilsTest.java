/*
 * Runs AwsS3Utils against a local S3 server that TestS3 starts and fills. The tests list a
 * bucket's STDF keys as files and stream each object's bytes. They also parse the big-endian
 * object record by record, check the log messages for a missing credentials setup and run main.
 * The server is started once for the class and destroyed at the end.
 */
package spry.qlc.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.input.DataRecord;
import spry.reader.stdf.StdfRecordTypes;
import spry.reader.stdf.StdfUser;
import spry.util.Pair;

/** Runs against the S3 stand-in (TestS3), started here on a free port. */
class AwsS3UtilsTest
{
	static final String REGION = TestS3.REGION, BUCKET = TestS3.BUCKET, CREDENTIALS = TestS3.CREDENTIALS;

	@TempDir
	static Path tmp;
	static Process standIn;
	/**
	 * The exact file bytes uploaded as a.stdf and lot/b.stdf, kept for comparison with what comes
	 * back.
	 */
	static byte[] first, second;

	@BeforeAll
	static void startStandIn() throws Exception
	{
		standIn = TestS3.start(tmp);
		first = Files.readAllBytes(tmp.resolve("a.stdf"));
		second = Files.readAllBytes(tmp.resolve("b.stdf"));
	}

	@AfterAll
	static void stopStandIn()
	{
		TestS3.stop(standIn);
	}

	@Test
	void bucketListsItsStdfKeysAsFilesWhoseStreamsGiveTheirBytes() throws Exception
	{
		File bucket = AwsS3Utils.makeFileRepresentingBucket(BUCKET, REGION);
		List<File> files = AwsS3Utils.getFilesInBucket(bucket);
		// Keys map to paths of the form /s3/region/bucket/key. notes.txt is not listed, so only
		// STDF keys appear.
		assertEquals(List.of(new File("/s3/eu-west-2/sample-bucket/a.stdf"), new File("/s3/eu-west-2/sample-bucket/lot/b.stdf")), files);
		assertArrayEquals(first, AwsS3Utils.makeStreamFromStoredName(files.get(0)).readAllBytes());
		assertArrayEquals(second, AwsS3Utils.makeStreamFromStoredName(files.get(1)).readAllBytes());
		// Reads the same object through a direct connection and a bucket/key pair.
		assertArrayEquals(second, AwsS3Utils.getFile(AwsS3Utils.connect(REGION), new Pair<>(BUCKET, "lot/b.stdf")).readAllBytes());

		List<String> records = new ArrayList<>();
		// This reader only records each record's name. isFinished never returns true, so every
		// record is read.
		assertTrue(DataFileIterator.readOneFile(new DataFile(files.get(1)), new StdfUser()
		{
			public void finish() { }
			public boolean isFinished() { return false; }
			public DataRecord processRecord(int len, short rectype, short recsub, ByteBuffer bb, long offset)
			{
				records.add(StdfRecordTypes.getName(rectype, recsub));
				return null;
			}
		}));
		assertEquals(List.of("FAR", "MIR", "SDR", "WIR", "PIR"), records.subList(0, 5));
		// The sample has 29 records, so the last one, MRR, is at index 28.
		assertEquals(List.of(29, "MRR"), List.of(records.size(), records.get(28)));
	}

	@Test
	void missingCredentialsGiveNoFilesAndLogWhereTheyAreExpected() throws Exception
	{
		List<String> lines = new ArrayList<>();
		Handler handler = new Handler()
		{
			public void publish(LogRecord r) { lines.add(r.getMessage()); }
			public void flush() { }
			public void close() { }
		};
		AwsS3Utils.logger.addHandler(handler);
		String home = System.getProperty("user.home");
		Path aws = tmp.resolve("home/.aws");
		// user.home is pointed at tmp/home, where .aws does not exist yet.
		System.setProperty("user.home", aws.getParent().toString());
		try
		{
			File bucket = AwsS3Utils.makeFileRepresentingBucket(BUCKET, REGION);
			assertEquals(List.of(), AwsS3Utils.getFilesInBucket(bucket));
			assertTrue(lines.contains("Expected .aws dir " + aws + " does not exist"), lines.toString());

			// Now .aws exists, but the file is named credentials.txt, so listing still fails. The
			// log names the expected file and suggests the rename.
			Files.createDirectories(aws);
			Files.writeString(aws.resolve("credentials.txt"), CREDENTIALS);
			assertEquals(List.of(), AwsS3Utils.getFilesInBucket(bucket));
			File credentials = aws.resolve("credentials").toFile();
			assertTrue(lines.contains("Expected credentials file " + credentials + " does not exist"), lines.toString());
			assertTrue(lines.contains("File " + aws.resolve("credentials.txt") + " may need to be renamed to " + credentials), lines.toString());
		}
		finally
		{
			// Restored even on failure because user.home is global to the JVM.
			System.setProperty("user.home", home);
			AwsS3Utils.logger.removeHandler(handler);
		}
	}

	@Test
	void mainReadsTheFirstStdfKeyOfSampleBucket()
	{
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream(), errors = new ByteArrayOutputStream();
		// Output and errors are captured so the test can read what main prints.
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(errors, true));
		try
		{
			AwsS3Utils.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
			System.setErr(err);
		}
		assertTrue(printed.toString().startsWith("Target: sample-bucket a.stdf\n"), printed.toString());
		// A line containing a tab followed by at comes from a printed stack trace, so its absence
		// means main printed no exception.
		assertFalse(errors.toString().contains("\tat "), errors.toString());
	}
}
