/*
 * Runs STDF files through StdfFixer.filterFile and reads them back before and after with a
 * callback that collects each raw body and decoded record. The first test replaces lot and wafer
 * ids and checks that every other record is unchanged byte for byte. The second test gives a
 * gzipped file without a WRR and checks that one is added and the output is still gzipped.
 */
package spry.stdf.converter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.input.DataRecord;
import spry.input.ReplaceFilter;
import spry.input.TestStdf;
import spry.reader.stdf.StdfRecordTypes;
import spry.reader.stdf.StdfUser;

class StdfFixerTest {
	@TempDir
	File dir;

	final List<DataRecord> records = new ArrayList<>();
	final List<byte[]> bodies = new ArrayList<>();

	/**
	 * Both lists are cleared, so after a call they hold one file's records in file order, with
	 * bodies[i] and records[i] describing the same record.
	 */
	void read(File f) {
		records.clear();
		bodies.clear();
		assertTrue(DataFileIterator.readOneFile(new DataFile(f), new StdfUser() {
			public void finish() {
			}

			public boolean isFinished() {
				return false;
			}

			public DataRecord processRecord(int len, short rectype, short recsub, ByteBuffer bb, long offset) {
				// The buffer's backing array serves as the raw body for byte comparison.
				bodies.add(bb.array());
				records.add(StdfRecordTypes.decode(rectype, recsub, bb));
				return null;
			}
		}));
	}

	@Test
	void changesFilteredFieldsAndKeepsEveryOtherRecord() throws IOException {
		File f = TestStdf.write(new File(dir, "a.stdf"), ByteOrder.LITTLE_ENDIAN);
		read(f);
		// Copies are taken because the next read clears the lists.
		List<DataRecord> before = new ArrayList<>(records);
		List<byte[]> beforeBodies = new ArrayList<>(bodies);
		List<ReplaceFilter> filters = Arrays.asList(new ReplaceFilter("MIR", "lot_id", "LOT9"),
				new ReplaceFilter("WIR", "wafer_id", "W9"), new ReplaceFilter("WRR", "wafer_id", "W9"));
		// The file is rewritten in place, and the check at the end finds a.stdf as the only file
		// left in the folder.
		assertTrue(StdfFixer.filterFile(filters, f, "test", true, false));
		read(f);
		assertEquals(before.size(), records.size());
		for (int i = 0; i < records.size(); i++) {
			DataRecord r = before.get(i);
			if (r.getType().matches("MIR|WIR|WRR")) {
				// Making the same change to the old decoded record means its fields must equal the
				// new record's fields.
				r.set(r.getType().equals("MIR") ? "lot_id" : "wafer_id", r.getType().equals("MIR") ? "LOT9" : "W9");
				assertEquals(r.getFields(), records.get(i).getFields());
			}
			else
				assertArrayEquals(beforeBodies.get(i), bodies.get(i));
		}
		assertEquals(1, dir.list().length);
	}

	@Test
	void appendsMissingWrrAndKeepsGzip() throws IOException {
		// Written with false; a WRR is then expected to be appended below.
		File plain = TestStdf.write(new File(dir, "a.stdf"), ByteOrder.BIG_ENDIAN, false);
		File gz = TestStdf.gzip(plain, new File(dir, "a.stdf.gz"));
		assertTrue(StdfFixer.filterFile(Collections.emptyList(), gz, "", true, false));
		// 0x1f is the first byte of the gzip magic number, so the output is still compressed.
		assertEquals(0x1f, Files.readAllBytes(gz.toPath())[0]);
		read(gz);
		// The WRR is placed before the closing MRR: index 27 of 29 records, with the MRR last.
		assertEquals(29, records.size());
		DataRecord wrr = records.get(27);
		assertEquals("WRR", wrr.getType());
		assertEquals("W1", wrr.get("wafer_id"));
		// It counts the sample wafer's 4 parts, 3 of them good.
		assertEquals(4L, wrr.get("part_cnt"));
		assertEquals(3L, wrr.get("good_cnt"));
		assertEquals(1700000200L, wrr.get("finish_t"));
		assertEquals("MRR", records.get(28).getType());
	}
}
