package spry.input;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spry.reader.stdf.StdfRecordTypes;
import spry.reader.stdf.StdfUser;

class DataFileIteratorTest {
	@TempDir
	File dir;

	/** Collects the decoded records; finished after the first MIR when stopAtMir. */
	static class Collector implements StdfUser {
		List<DataRecord> records = new ArrayList<>();
		long nextOffset;
		boolean stopAtMir, finished;

		public void finish() {
			finished = true;
		}

		public boolean isFinished() {
			return stopAtMir && records.size() == 2;
		}

		public DataRecord processRecord(int len, short rectype, short recsub, ByteBuffer bb, long offset) {
			if (rectype == 0 && recsub == 10)
				nextOffset = 0; // each zip entry starts at 0
			assertEquals(nextOffset, offset);
			nextOffset += 4 + len;
			DataRecord r = StdfRecordTypes.decode(rectype, recsub, bb);
			records.add(r);
			return r;
		}
	}

	static List<DataRecord> read(File f) {
		Collector c = new Collector();
		assertTrue(DataFileIterator.readOneFile(new DataFile(f), c));
		assertTrue(c.finished);
		return c.records;
	}

	@Test
	void readsSampleInBothOrdersPlainGzipAndZip() throws IOException {
		File little = TestStdf.write(new File(dir, "l.stdf"), ByteOrder.LITTLE_ENDIAN);
		List<DataRecord> records = read(little);
		assertEquals(29, records.size());
		DataRecord mir = records.get(1);
		assertEquals("LOT1", mir.get("lot_id"));
		assertEquals(1700000100L, mir.get("start_t"));
		assertEquals("", mir.get("supr_nam"));
		assertEquals(Arrays.asList(1, 2), records.get(2).get("site_num"));
		DataRecord ptr = records.get(9);
		assertEquals("PTR", ptr.getType());
		assertEquals(2.5f, ptr.get("result"));
		assertEquals(0x80, ptr.get("test_flg"));
		assertNull(records.get(11).get("part_txt"));
		assertEquals(1700000200L, records.get(28).get("finish_t"));

		List<String> expected = fields(records);
		File big = TestStdf.write(new File(dir, "b.stdf"), ByteOrder.BIG_ENDIAN);
		assertArrayEquals(new byte[] {0, 2, 0, 10, 1, 4}, Arrays.copyOf(Files.readAllBytes(big.toPath()), 6));
		assertEquals(expected.subList(1, 29), fields(read(big)).subList(1, 29));
		File gz = new File(dir, "l.stdf.gz");
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			Files.copy(little.toPath(), out);
		}
		assertEquals(expected, fields(read(gz)));
		File zip = new File(dir, "l.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : new String[] {"a.stdf", "b.stdf"}) {
				out.putNextEntry(new ZipEntry(name));
				Files.copy(little.toPath(), out);
			}
		}
		List<DataRecord> both = read(zip);
		assertEquals(58, both.size());
		assertEquals(expected, fields(both.subList(29, 58)));
	}

	static List<String> fields(List<DataRecord> records) {
		List<String> list = new ArrayList<>();
		records.forEach(r -> list.add(r.getType() + r.getFields()));
		return list;
	}

	@Test
	void stopsWhenFinishedAndRejectsWhatIsNotStdf() throws IOException {
		Collector c = new Collector();
		c.stopAtMir = true;
		File f = TestStdf.write(new File(dir, "s.std"), ByteOrder.BIG_ENDIAN);
		assertTrue(DataFileIterator.readOneFile(new DataFile(f), c));
		assertEquals(2, c.records.size());
		assertTrue(c.finished);

		File text = new File(dir, "t.stdf");
		Files.writeString(text.toPath(), "not stdf");
		assertFalse(DataFileIterator.readOneFile(new DataFile(text), new Collector()));
		assertFalse(DataFileIterator.readOneFile(new DataFile(new File(dir, "missing.stdf")), new Collector()));
	}
}
