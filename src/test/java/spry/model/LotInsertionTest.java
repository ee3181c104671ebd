/*
 * Checks that a lot insertion from the sample STDF comes out the same along every route. The
 * routes are the summarizer's JSON read back through a Gson with the client's type adapters, and a
 * full record load through DataStoreFactory. The tests also cover the full load's test-number
 * filter, all-stats mode and a registered Program create function. Tests that change static
 * switches (the summary-stats flag and the Program factory) restore them in finally, because later
 * tests share that state.
 */
package spry.model;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.input.TestStdf;
import spry.model.bin.BinSummaryList;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.DefaultPartResultHolder;
import spry.model.part.PartInsertion;
import spry.model.test.TestStats;
import spry.model.util.BinSummaryListGsonAdapter;
import spry.model.util.DataFileTypeAdapter;
import spry.model.util.DefaultPartResultHolderTypeAdapter;
import spry.model.util.PartInsertionTypeAdapter;
import spry.output.JsonExport;
import spry.stdf.StdfSummarizer;

class LotInsertionTest {
	/**
	 * JUnit gives each test its own empty directory, so s.stdf and s.json never carry over between
	 * tests.
	 */
	@TempDir
	Path dir;

	/** The GsonBuilder chain of StdfScanClient.readJsonFile. */
	private static final Gson gson = new GsonBuilder()
			.registerTypeAdapter(BinSummaryList.class, new BinSummaryListGsonAdapter()).registerTypeAdapter(DefaultPartResultHolder.class, new DefaultPartResultHolderTypeAdapter()).registerTypeAdapter(PartInsertion.class, new PartInsertionTypeAdapter()).registerTypeAdapter(DataFile.class, new DataFileTypeAdapter()).serializeSpecialFloatingPointValues().create();

	private DataFile sample() throws IOException {
		return new DataFile(TestStdf.write(dir.resolve("s.stdf").toFile(), ByteOrder.LITTLE_ENDIAN));
	}

	/** What StdfScan.readLightweight does: the summarizer's JSON. */
	private String summarize(DataFile df, boolean calcAllStats) throws IOException {
		File json = dir.resolve("s.json").toFile();
		// readOneFile returns true when the whole file was passed to the summarizer, which writes
		// its JSON to json.
		assertTrue(DataFileIterator.readOneFile(df, new StdfSummarizer(json, calcAllStats)));
		return Files.readString(json.toPath());
	}

	/**
	 * Per-site summaries keyed by head and site, taken from the combined summary list.
	 */
	private static Map<TesterHeadSite, BasicSummary<TesterHeadSite>> summaries(LotInsertion li) {
		return li.getPartResultHolder().getBasicSummaryList().getCombinedSummaries();
	}

	private static TestStats test(BasicSummary<TesterHeadSite> s, long num) {
		// get() throws when no test has that number, which fails the test.
		return s.getTestStats().stream().filter(t -> t.getNumber() == num).findFirst().get();
	}

	@Test
	void summarizerJsonReadsBackAsTheClientReadsIt() throws IOException {
		DataFile df = sample();
		// The JSON is an array of insertions; the sample has one lot, so there is one element.
		ActualLotInsertion[] lis = gson.fromJson(summarize(df, false), ActualLotInsertion[].class);
		assertEquals(1, lis.length);
		LotInsertion li = lis[0];
		assertEquals(df.getSourceFile(), li.getSourceFile().getSourceFile());
		assertEquals(df.getStdfFile(), li.getSourceFile().getStdfFile());
		assertEquals("LOT1", li.getLot().getLotid());
		assertEquals("PROG1", li.getProgram().getName());
		assertEquals("REV1", li.getProgram().getRevision());
		// The last value, 1, is the MIR's stat_num. The wafer W1 comes from the WIR and the
		// handler and card come from the SDR.
		assertEquals("SUB1 PART1 NODE1 TESTER1 OP1 FT1 25 FLOW1 HANDLER1 CARD1 W1 1", String.join(" ", li.getSubLot(), li.getPartType(), li.getNodeName(), li.getTesterType(), li.getOperator(), li.getTestCode(), li.getTemperature(), li.getFlowId(), li.getHandler(), li.getProbeCard(), li.getWafer(), li.getStation()));
		// The STDF times are in seconds and the Date values are in milliseconds: 1700000100 ×
		// 1000.
		assertEquals(1700000100000L, li.getStartTime().getTime());
		assertEquals(1700000200000L, li.getFinishTime().getTime());
		assertEquals(4, li.getPartResultCount());
		assertEquals(3, li.getGoodPartCount());
		assertEquals(2, li.getTestCount());
		assertEquals(2, li.getSiteCount());
		// Average test time = (10 + 20 + 30 + 40) / 4 = 25.
		assertEquals(25.0, li.getAvgTestTime());

		// Site 1 holds parts 1 and 3, both good. Site 2 holds parts 2 and 4, and part 2 fails into
		// bin 2.
		BasicSummary<TesterHeadSite> site1 = summaries(li).get(new TesterHeadSite(1, 1));
		BasicSummary<TesterHeadSite> site2 = summaries(li).get(new TesterHeadSite(1, 2));
		assertEquals(2, site1.getPartCount());
		assertEquals(2, site1.getGoodCount());
		assertEquals(2, site2.getPartCount());
		assertEquals(1, site2.getGoodCount());
		assertEquals(Map.of(1, 2), site1.getHardBins().getCounts());
		assertEquals(Map.of(1, 1, 2, 1), site2.getHardBins().getCounts());
		assertEquals(Map.of(1, 1, 2, 1), site2.getSoftBins().getCounts());
		assertEquals("FAIL", site2.getHardBins().getName(2));
		assertEquals("SPASS", site2.getSoftBins().getName(1));
		assertEquals(0, test(site1, 100).getFails());
		assertEquals(1, test(site2, 100).getFails());
		assertEquals(2, test(site2, 100).getExecutions());
		assertEquals("VDD", test(site2, 100).getName());
		assertEquals(2.0, test(site2, 100).getHiLimit());
		assertEquals(0, test(site2, 200).getFails());
		// Without calcAllStats the summary keeps only counts, so the mean is null.
		assertNull(test(site2, 100).getMean());
	}

	@Test
	void fullLoadGivesTheSameInsertionAndHonoursTheFilter() throws IOException {
		DataFile df = sample();
		String summarized = summarize(df, false);
		// The full load must run with this flag off so its JSON matches the summarizer's text byte
		// for byte.
		BasicSummaryList.setUseSummaryStatsGenerator(false);
		try {
			RecordBasedDataStore ds = DataStoreFactory.getInstance().loadDataFile(df);
			StringWriter w = new StringWriter();
			JsonExport.exportLi(ds.getLotInsertions(), w);
			assertEquals(summarized, w.toString());
			// 8 PTRs = 4 parts × 2 tests.
			assertEquals(8, ds.getRecords("PTR").size());
			assertEquals(4, ds.getParts().size());
			// Index 1 is the second part written, part 2, which is on site 2 and fails into hard
			// bin 2.
			PartInsertion part2 = ds.getParts().get(1);
			assertEquals("2", part2.getPartId());
			assertEquals(2, part2.getSite());
			assertFalse(part2.isPassed());
			assertEquals(2, part2.getHardBin());
			assertEquals("W1", part2.getWaferId());
			assertEquals(2, part2.getResults().size());

			// The predicate keeps only test 200. Every part is still loaded, but each keeps one
			// result, giving 4 PTRs.
			RecordBasedDataStore only200 = DataStoreFactory.getInstance().loadDataFile(df, null, (num, name) -> num == 200, false, false);
			assertEquals(4, only200.getRecords("PTR").size());
			assertEquals(1, only200.getParts().get(1).getResults().size());
			LotInsertion li = only200.getLotInsertions().get(0);
			assertEquals(1, li.getTestCount());
			assertEquals(4, li.getPartResultCount());
			for (BasicSummary<TesterHeadSite> s : summaries(li).values()) {
				assertEquals(200, s.getTestStats().iterator().next().getNumber());
				assertEquals(1, s.getTestStats().size());
			}
		} finally {
			BasicSummaryList.setUseSummaryStatsGenerator(true);
		}
	}

	@Test
	void allStatsKeepMeanStdDevMinMaxPerSite() throws IOException {
		LotInsertion li = gson.fromJson(summarize(sample(), true), ActualLotInsertion[].class)[0];
		TestStats site1 = test(summaries(li).get(new TesterHeadSite(1, 1)), 100);
		TestStats site2 = test(summaries(li).get(new TesterHeadSite(1, 2)), 100);
		// Site 1's test 100 values 1.5 and 1.2 give mean 1.35. Each deviates by 0.15, so the
		// squares sum to 0.045; dividing by n − 1 = 1 gives variance 0.045.
		assertEquals(1.35, site1.getMean(), 1e-6);
		assertEquals(Math.sqrt(0.045), site1.getStdDev(), 1e-6);
		assertEquals(1.2, site1.getMin(), 1e-6);
		assertEquals(1.5, site1.getMax(), 1e-6);
		// Site 2's values 2.5 and 1.8 give mean 2.15. The deviations of 0.35 square to 0.1225
		// each, summing to 0.245 over n − 1 = 1.
		assertEquals(2.15, site2.getMean(), 1e-6);
		assertEquals(Math.sqrt(0.245), site2.getStdDev(), 1e-6);
		assertEquals(1.8, site2.getMin(), 1e-6);
		assertEquals(2.5, site2.getMax(), 1e-6);
	}

	@Test
	void programsComeFromTheRegisteredCreateFunction() throws IOException {
		ModelClassFactory<Program> factory = ModelClassFactory.getFactory(Program.class);
		// The factory is shared and static. Loading should build the Program through this
		// function, so the id 7 proves it was used.
		factory.setCreateFunc(key -> {
			Program p = Program.makeFromConcatenatedValues(key);
			p.setId(7L);
			return p;
		});
		try {
			LotInsertion li = DataStoreFactory.getInstance().loadDataFile(sample()).getLotInsertions().get(0);
			assertEquals(7L, li.getProgram().getId());
			assertEquals("PROG1", li.getProgram().getName());
			assertEquals("REV1", li.getProgram().getRevision());
		} finally {
			// Puts back the default create function so later loads are not affected.
			factory.setCreateFunc(Program::makeFromConcatenatedValues);
		}
	}

	@Test
	void anUnreadableFileIsAnIOException() {
		DataFile missing = new DataFile(dir.resolve("missing.stdf").toFile());
		// A path that does not exist must surface as IOException, not as an empty store.
		assertThrows(IOException.class, () -> DataStoreFactory.getInstance().loadDataFile(missing, null, null, false, false));
	}
}
