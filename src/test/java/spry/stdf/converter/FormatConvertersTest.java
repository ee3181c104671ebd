/*
 * Writes a small text file, picks a converter by the file's extension and checks the DataFile and
 * DataStore pair it returns. Valid CSV becomes an STDF beside the input, named after the input's
 * base name. Input that is refused gives null and leaves no STDF behind.
 */
package spry.stdf.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.part.PartInsertion;
import spry.util.FileUtils;
import spry.util.Pair;

class FormatConvertersTest {
	@TempDir
	File dir;

	private Pair<DataFile, DataStore> convert(String name, String text) throws IOException {
		File file = new File(dir, name);
		Files.writeString(file.toPath(), text);
		// The upper-case extension of dev1.CSV still finds the CSV converter; the converter gets
		// the file and the output folder.
		return FormatConverters.getInstance().getConverter(FileUtils.getOriginalExtension(file)).apply(file, dir);
	}

	@Test
	void csvWithTwoWafersLoadsAsStdf() throws IOException {
		// Header case does not matter (SITE, HBin, SBIN). "VTH [V]" splits into the test name and
		// the units in brackets, and RES has no units.
		Pair<DataFile, DataStore> p = convert("dev1.CSV", "Lot,Wafer,x,y,SITE,HBin,SBIN,VTH [V],IDD [A],RES\n"
				+ "L7,W1,0,0,1,1,1,0.5,0.001,10\nL7,W1,1,0,2,2,5,0.6,,11\nL7,W2,0,1,1,,,0.7,0.003,12\n");
		assertEquals(new File(dir, "dev1.stdf").getAbsolutePath(), p.first.getSourceFile().getAbsolutePath());
		LotInsertion li = p.second.getLotInsertions().get(0);
		assertEquals("L7", li.getLot().getLotid());
		// Part type and program name both come from the base name dev1.
		assertEquals("dev1", li.getPartType());
		assertEquals("dev1", li.getProgram().getName());
		// The lot's wafer ids are joined with commas in the order first seen.
		assertEquals("W1,W2", li.getWafer());
		assertEquals(3, li.getPartResultCount());
		// Three parts, two good: the second row, hard bin 2, fails.
		assertEquals(2, li.getGoodPartCount());

		List<PartInsertion> parts = ((RecordBasedDataStore) p.second).getParts();
		assertEquals(3, parts.size());
		PartInsertion failed = parts.get(1);
		assertEquals("W1", failed.getWaferId());
		assertEquals(2, failed.getSite());
		assertEquals(1, failed.getX());
		assertEquals(2, failed.getHardBin());
		assertEquals(5, failed.getSoftBin());
		assertFalse(failed.isPassed());
		// The empty IDD cell is a test that did not run.
		assertEquals(List.of(1L, 3L), failed.getResults().stream().map(r -> r.get("test_num")).collect(Collectors.toList()));
		PartInsertion last = parts.get(2);
		assertEquals("W2", last.getWaferId());
		// Part ids are the row numbers counted from 1.
		assertEquals("3", last.getPartId());
		// The empty HBin cell of the third row still gives hard bin 1.
		assertEquals(1, last.getHardBin());
		assertEquals(List.of(0.7f, 0.003f, 12f), last.getResults().stream().map(r -> r.get("result")).collect(Collectors.toList()));
		assertEquals("VTH", last.getResults().get(0).get("test_txt"));
		assertEquals("V", last.getResults().get(0).get("units"));
	}

	@Test
	void malformedCsvIsRefused() throws IOException {
		// No test columns follow LOT, WAFER and HBIN, so the file is refused.
		assertNull(convert("notests.csv", "LOT,WAFER,HBIN\nL1,W1,1\n"));
		// The last row is shorter than the header, which refuses the whole .wat file.
		assertNull(convert("short.wat", "LOT,VTH\nL1,0.5\nL1\n"));
		assertFalse(new File(dir, "short.stdf").exists());
	}
}
