/*
 * Loads a little-endian sample STDF once into a shared DataStore, then writes single reports
 * through DataFileConverter into the temporary folder and compares the lines read back. The write
 * helper builds the output name, writes one data type and returns the file's lines, so every test
 * relies on the store set up in load. The last test drives ChartRunner from a command line with a
 * list of input files. It sends output to a folder named by a preference and rewrites the lot id
 * of one file in place to see how wafers from two files are grouped.
 */
package spry.stdf.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.common.collect.ImmutableList;

import spry.input.DataFile;
import spry.input.ReplaceFilter;
import spry.input.TestStdf;
import spry.model.DataStore;
import spry.model.DataStoreFactory;

class DataFileConverterTest {
	@TempDir
	static File dir;
	static DataStore ds;

	@BeforeAll
	static void load() throws IOException {
		// Runs once before all tests; the s.stdf written here is listed again later as an input
		// file for ChartRunner.
		ds = DataStoreFactory.getInstance().loadDataFile(
				new DataFile(TestStdf.write(new File(dir, "s.stdf"), ByteOrder.LITTLE_ENDIAN)));
	}

	static List<String> write(String dataType, String suffix) throws IOException {
		// The name is built from base name, data type and suffix with spaces turned to
		// underscores, e.g. "s" and "Test Synopsis Records (TSR)" give
		// s_Test_Synopsis_Records_(TSR).csv.
		File out = DataFileConverter.buildOutputFile("s", dataType, suffix, null, dir, false);
		DataFileConverter.writeOutputFiles(ds, "s", out, suffix, ImmutableList.of(dataType), true, dir, false, -1);
		return Files.readAllLines(out.toPath());
	}

	@Test
	void reportsHoldTheSampleValues() throws IOException {
		assertEquals(List.of("Head,Site,Part ID,X,Y,Hard Bin,Soft Bin,Pass/Fail,100 VDD,200 IDD",
				"1,1,1,0,0,1,1,PASS,1.5,0.001", "1,2,2,1,0,2,2,FAIL,2.5,0.002",
				"1,1,3,0,1,1,1,PASS,1.2,0.003", "1,2,4,1,1,1,1,PASS,1.8,0.004"), write("Parametric Results", "csv"));
		// One header plus one row per part and test: 4 parts times 2 tests gives 8 rows, so 9
		// lines.
		List<String> byTest = write("Results by Test", "csv");
		assertEquals(9, byTest.size());
		assertEquals("Part ID,Test Number,Test Name,Result,Units,Low Limit,High Limit,Pass/Fail", byTest.get(0));
		// Part 2 measured 2.5 V on VDD against a high limit of 2.0, so it fails.
		assertEquals("2,100,VDD,2.5,V,1.0,2.0,FAIL", byTest.get(2));
		assertEquals("1,200,IDD,0.001,A,0.0,0.01,PASS", byTest.get(5));
		// VDD failed once in 4 executions, giving 25.0.
		assertEquals(List.of("Test Number,Test Name,Executions,Fails,Fail %", "100,VDD,4,1,25.0", "200,IDD,4,0,0.0"),
				write("Test Fail %", "csv"));
		// Soft bin 1 holds 3 of the 4 parts, 75.0; adding the single part of bin 2 reaches 100.0.
		assertEquals(List.of("Soft Bin,Bin Name,Count,Cumulative %", "1,SPASS,3,75.0", "2,SFAIL,1,100.0"),
				write("Bin Count Pareto", "csv"));
		assertEquals(List.of("Wafer,Part ID,X,Y,Hard Bin,Soft Bin", "W1,1,0,0,1,1", "W1,2,1,0,2,2", "W1,3,0,1,1,1",
				"W1,4,1,1,1,1"), write("Wafer Bin Table", "csv"));
		// The lot-wide row has an empty wafer column, followed by one row per wafer; 3 good of 4
		// parts gives 75.0.
		assertEquals(List.of("Lot,Wafer/Sub-lot,Parts,Good Parts,Yield %", "LOT1,,4,3,75.0", "LOT1,W1,4,3,75.0"),
				write("Lot Yield", "csv"));
	}

	@Test
	void recordExtractHoldsTheFilesRecords() throws IOException {
		List<String> tsr = write("Test Synopsis Records (TSR)", "csv");
		assertTrue(new File(dir, "s_Test_Synopsis_Records_(TSR).csv").exists());
		assertEquals(3, tsr.size());
		assertTrue(tsr.get(0).startsWith("head_num,site_num,test_typ,test_num,exec_cnt,fail_cnt,"), tsr.get(0));
		// Test 100 shows 4 executions and 1 fail, the same counts as the Fail % report.
		assertTrue(tsr.get(1).startsWith("255,0,P,100,4,1,"), tsr.get(1));
		assertTrue(tsr.get(2).contains(",IDD,"), tsr.get(2));
	}

	@Test
	void jslAndTdtfCarryTheParametricTable() throws IOException {
		List<String> csv = write("Parametric Results", "csv");
		// The tdtf output is expected to be the CSV table with each comma turned into a tab.
		assertEquals(csv.stream().map(l -> l.replace(',', '\t')).toList(), write("tdtf", "tdtf"));
		String jsl = String.join("\n", write("Parametric Results", "jsl"));
		assertTrue(jsl.contains("Add Rows( 4 )"), jsl);
		// Numeric data becomes a Continuous column and text data a Character Nominal column, with
		// values in row order.
		assertTrue(jsl.contains("New Column( \"100 VDD\", Numeric, \"Continuous\", Set Values( [1.5, 2.5, 1.2, 1.8] ) )"), jsl);
		assertTrue(jsl.contains("New Column( \"Pass/Fail\", Character, \"Nominal\", Set Values( {\"PASS\", \"FAIL\", \"PASS\", \"PASS\"} ) )"), jsl);
		// The table is named after the output file's base name.
		assertTrue(jsl.endsWith("dt << Set Name( \"s_Parametric_Results\" );"), jsl);
	}

	@Test
	void chartRunnerWritesTheNamedReportOfTheListedFiles() throws Exception {
		File reports = new File(dir, "reports");
		// ChartRunner writes under this folder; the key is removed at the end so later runs do not
		// pick it up.
		Preferences prefs = Preferences.userRoot().node("spry/filemanager");
		prefs.put("reportBaseDir", reports.getPath());
		// A big-endian copy of the same sample, so both listed files carry the same lot and wafer.
		File big = TestStdf.write(new File(dir, "b.stdf"), ByteOrder.BIG_ENDIAN);
		File list = new File(dir, "list.txt");
		Files.write(list.toPath(), List.of(big.getPath(), new File(dir, "s.stdf").getPath()));
		ChartRunner.processCommandLine(new String[] { "-report", "Lot Yield", "-inputfiles", list.getPath() }, -247);
		// The report is named after the first listed file, and the parts of both files are added
		// together: 8 parts with 6 good is still 75.0.
		assertEquals(List.of("Lot,Wafer/Sub-lot,Parts,Good Parts,Yield %", "LOT1,,8,6,75.0", "LOT1,W1,8,6,75.0"),
				Files.readAllLines(new File(reports, "b.stdf_Lot_Yield.csv").toPath()));
		// retests of a lot's wafer come together; another lot's wafer of the same id stays apart
		for (String lot : List.of("LOT1", "LOT2")) {
			// Rewrites b.stdf's lot id in place. With LOT1 the table keeps a header and 4 rows, as
			// for one file alone. With LOT2 it has 8 rows, one per part of each file.
			StdfFixer.filterFile(List.of(new ReplaceFilter("MIR", "lot_id", lot)), big, lot, false, false);
			ChartRunner.processCommandLine(new String[] { "-report", "Wafer Bin Table", "-inputfiles", list.getPath() }, -247);
			assertEquals(lot.equals("LOT1") ? 5 : 9, Files.readAllLines(new File(reports, "b.stdf_Wafer_Bin_Table.csv").toPath()).size());
		}
		// Without -report the command line is refused.
		assertThrows(IllegalArgumentException.class,
				() -> ChartRunner.processCommandLine(new String[] { "-inputfiles", list.getPath() }, -247));
		prefs.remove("reportBaseDir");
	}
}
