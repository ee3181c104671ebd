/*
 * Builds the named report tables as DefaultTableModels from a data store. make first flattens
 * nested multi-file stores into a list of record-based stores, then either lists every record of a
 * type named in parentheses at the end of the report name or hands the list to one builder. The
 * test reports share tests(), which gathers one TestDef per test number from PTR, FTR and MPR
 * records, and the die reports share dies(), which groups the retests of each die. All percentages
 * go through percent.
 */
package spry.stdf.converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import com.google.common.collect.ImmutableList;

import spry.input.DataRecord;
import spry.model.DataStore;
import spry.model.LotInsertion;
import spry.model.MultiFileDataStore;
import spry.model.Program;
import spry.model.RecordBasedDataStore;
import spry.model.part.PartInsertion;
import spry.reader.stdf.StdfRecordTypes;

/**
 * The report tables ReportRunner knows, each built from a data store as a table model.
 */
class ReportTables {
	private static final List<String> TEST_RECORDS = ImmutableList.of("PTR", "FTR", "MPR");
	/**
	 * Three word characters in parentheses at the very end of the name, so "anything (PTR)" gives
	 * "PTR"; the $ makes a parenthesized type in mid-name fall through to the switch.
	 */
	private static final Pattern RECORD_EXTRACT = Pattern.compile("\\((\\w{3})\\)$");

	/** What a report shows of one test, taken from the first record that gives each field */
	private static class TestDef {
		/**
		 * Reset from every record of the test; type below is likewise overwritten, so it is the
		 * first letter of the latest record's type.
		 */
		long number;
		/**
		 * name is taken until a record gives a non-empty one; units is the first non-null.
		 */
		String name, type, units;
		/**
		 * Each limit is the first one a record marks valid in its opt_flag.
		 */
		Object lo, hi;
		/**
		 * Counted over every record of the test; fails counts those with test_flg bit 7 set.
		 */
		int executions, fails;
	}

	static TableModel make(DataStore ds, String dataType) {
		List<RecordBasedDataStore> stores = new ArrayList<>();
		addStores(ds, stores);
		Matcher m = RECORD_EXTRACT.matcher(dataType);
		// Checked before the switch, so a name ending in a record type never reaches the named
		// reports.
		if (m.find()) {
			return records(stores, m.group(1));
		}
		switch (dataType) {
		case "File Summary": return fileSummary(ds);
		// The name "tdtf" builds the same table as "Parametric Results".
		case "tdtf":
		case "Parametric Results": return parametricResults(stores);
		case "Results by Test": return resultsByTest(stores, false);
		case "Multiple Results by Test": return resultsByTest(stores, true);
		case "Test Descriptions": return testDescriptions(stores, false);
		case "Test Fail %": return testDescriptions(stores, true);
		case "Bin Count Pareto": return pareto(stores, false);
		case "Bin % Pareto": return pareto(stores, true);
		case "Wafer Bin Table": return waferBins(stores, false);
		case "Wafer Bin Changes": return waferBins(stores, true);
		case "Stacked Bin Map": return stackedBinMap(stores);
		case "Lot Yield": return lotYield(stores);
		default: throw new IllegalArgumentException("Unknown report " + dataType);
		}
	}

	private static void addStores(DataStore ds, List<RecordBasedDataStore> stores) {
		// Recurses, so multi-file stores nested inside others are flattened too; a store of any
		// other kind is skipped, and only fileSummary, which reads ds itself, still sees it.
		if (ds instanceof MultiFileDataStore) {
			((MultiFileDataStore) ds).getDataStores().forEach(d -> addStores(d, stores));
		} else if (ds instanceof RecordBasedDataStore) {
			stores.add((RecordBasedDataStore) ds);
		}
	}

	private static DefaultTableModel table(String... columns) {
		return new DefaultTableModel(columns, 0);
	}

	private static TableModel records(List<RecordBasedDataStore> stores, String type) {
		// The first element of each field description is used both as the column title and as the
		// key read from each record.
		List<String[]> fields = StdfRecordTypes.getFields(type);
		DefaultTableModel t = new DefaultTableModel(fields.stream().map(f -> f[0]).toArray(), 0);
		for (RecordBasedDataStore store : stores) {
			for (DataRecord r : store.getRecords(type)) {
				t.addRow(fields.stream().map(f -> r.get(f[0])).toArray());
			}
		}
		return t;
	}

	private static TableModel fileSummary(DataStore ds) {
		// Works from the lot insertions of ds, not from the flattened stores.
		DefaultTableModel t = table("Lot", "Sub Lot", "File", "Program", "Revision", "Part Type",
				"Test Code", "Node", "Tester Type", "Operator", "Temperature", "Flow", "Handler",
				"Probe Card", "Facility", "Wafer", "Start Time", "Finish Time", "Parts", "Good Parts",
				"Yield %", "Tests", "Sites", "Avg Test Time", "File Size");
		for (LotInsertion li : ds.getLotInsertions()) {
			Program p = li.getProgram();
			t.addRow(new Object[] { li.getLot(), li.getSubLot(), li.getSourceFile().getName(),
					p == null ? null : p.getName(), p == null ? null : p.getRevision(), li.getPartType(),
					li.getTestCode(), li.getNodeName(), li.getTesterType(), li.getOperator(),
					li.getTemperature(), li.getFlowId(), li.getHandler(), li.getProbeCard(),
					li.getFacility(), li.getWafer(), li.getStartTime(), li.getFinishTime(),
					li.getPartResultCount(), li.getGoodPartCount(),
					percent(li.getGoodPartCount(), li.getPartResultCount()), li.getTestCount(),
					li.getSiteCount(), li.getAvgTestTime(), li.getFileSize() });
		}
		return t;
	}

	private static TableModel parametricResults(List<RecordBasedDataStore> stores) {
		Map<Long, TestDef> tests = tests(stores, ImmutableList.of("PTR"));
		List<String> cols = new ArrayList<>(ImmutableList.of("Head", "Site", "Part ID", "X", "Y",
				"Hard Bin", "Soft Bin", "Pass/Fail"));
		Map<Long, Integer> colOf = new HashMap<>();
		for (TestDef d : tests.values()) {
			// Tests come in ascending number, so columns do too: tests 100 and 205 take columns 8
			// and 9, titled "100 NAME" and "205 NAME".
			colOf.put(d.number, cols.size());
			cols.add(d.number + " " + (d.name == null ? "" : d.name));
		}
		DefaultTableModel t = new DefaultTableModel(cols.toArray(), 0);
		for (RecordBasedDataStore store : stores) {
			for (PartInsertion p : store.getParts()) {
				// Cells of tests a part did not run stay null.
				Object[] row = new Object[cols.size()];
				Object[] start = { p.getHead(), p.getSite(), p.getPartId(), p.getX(), p.getY(),
						p.getHardBin(), p.getSoftBin(), p.isPassed() ? "PASS" : "FAIL" };
				System.arraycopy(start, 0, row, 0, start.length);
				for (DataRecord r : p.getResults()) {
					if (r.getType().equals("PTR")) {
						// A later PTR of the same test number in one part overwrites the earlier
						// result.
						row[colOf.get(number(r))] = r.get("result");
					}
				}
				t.addRow(row);
			}
		}
		return t;
	}

	/**
	 * One row per PTR and FTR result, or per pin result of an MPR, ordered by test number
	 */
	private static TableModel resultsByTest(List<RecordBasedDataStore> stores, boolean multiple) {
		Map<Long, TestDef> tests = tests(stores, TEST_RECORDS);
		List<Object[]> rows = new ArrayList<>();
		for (RecordBasedDataStore store : stores) {
			for (PartInsertion p : store.getParts()) {
				for (DataRecord r : p.getResults()) {
					TestDef d = tests.get(number(r));
					// Read from test_flg, so every result record of a part must carry it.
					String pf = failed(r) ? "FAIL" : "PASS";
					if (!multiple && !r.getType().equals("MPR")) {
						rows.add(new Object[] { p.getPartId(), d.number, d.name, r.get("result"),
								d.units, d.lo, d.hi, pf });
					} else if (multiple && r.getType().equals("MPR") && r.get("rtn_rslt") != null) {
						// One row per returned result; the pin index is the element at the same
						// position of rtn_indx, or null when that list is missing or shorter.
						List<?> results = (List<?>) r.get("rtn_rslt");
						List<?> pins = (List<?>) r.get("rtn_indx");
						for (int i = 0; i < results.size(); i++) {
							rows.add(new Object[] { p.getPartId(), d.number, d.name,
									pins == null || i >= pins.size() ? null : pins.get(i), results.get(i),
									d.units, d.lo, d.hi, pf });
						}
					}
				}
			}
		}
		// List.sort is stable, so rows of one test keep store and part order.
		rows.sort(Comparator.comparingLong(row -> (Long) row[1]));
		DefaultTableModel t = multiple
				? table("Part ID", "Test Number", "Test Name", "Pin Index", "Result", "Units",
						"Low Limit", "High Limit", "Pass/Fail")
				: table("Part ID", "Test Number", "Test Name", "Result", "Units", "Low Limit",
						"High Limit", "Pass/Fail");
		rows.forEach(t::addRow);
		return t;
	}

	private static TableModel testDescriptions(List<RecordBasedDataStore> stores, boolean failures) {
		DefaultTableModel t = failures
				? table("Test Number", "Test Name", "Executions", "Fails", "Fail %")
				: table("Test Number", "Test Name", "Type", "Units", "Low Limit", "High Limit");
		for (TestDef d : tests(stores, TEST_RECORDS).values()) {
			// Fail % example: 3 fails in 200 executions gives 1.5.
			t.addRow(failures
					? new Object[] { d.number, d.name, d.executions, d.fails, percent(d.fails, d.executions) }
					: new Object[] { d.number, d.name, d.type, d.units, d.lo, d.hi });
		}
		return t;
	}

	private static Map<Long, TestDef> tests(List<RecordBasedDataStore> stores, List<String> types) {
		// A TreeMap, so callers get tests in ascending test number.
		Map<Long, TestDef> tests = new TreeMap<>();
		for (RecordBasedDataStore store : stores) {
			// Scans all records of each store, not just part results.
			for (DataRecord r : store.getRecords()) {
				if (!types.contains(r.getType())) {
					continue;
				}
				TestDef d = tests.computeIfAbsent(number(r), n -> new TestDef());
				d.number = number(r);
				d.type = r.getType().substring(0, 1);
				if (d.name == null || d.name.isEmpty()) {
					d.name = (String) r.get("test_txt");
				}
				if (d.units == null) {
					d.units = (String) r.get("units");
				}
				// OPT_FLAG bits 4 and 6 mark the low limit invalid or absent, 5 and 7 the high limit
				int opt = r.get("opt_flag") == null ? 0xF0 : (Integer) r.get("opt_flag");
				if (d.lo == null && (opt & 0x50) == 0) {
					d.lo = r.get("lo_limit");
				}
				if (d.hi == null && (opt & 0xA0) == 0) {
					d.hi = r.get("hi_limit");
				}
				d.executions++;
				if (failed(r)) {
					d.fails++;
				}
			}
		}
		return tests;
	}

	private static TableModel pareto(List<RecordBasedDataStore> stores, boolean byPercent) {
		Map<Integer, Integer> counts = new HashMap<>();
		Map<Integer, String> names = new HashMap<>();
		int parts = 0;
		for (RecordBasedDataStore store : stores) {
			for (PartInsertion p : store.getParts()) {
				counts.merge(p.getSoftBin(), 1, Integer::sum);
				parts++;
			}
			// Only the first name seen for a soft bin is kept.
			for (DataRecord r : store.getRecords("SBR")) {
				names.putIfAbsent(((Number) r.get("sbin_num")).intValue(), (String) r.get("sbin_nam"));
			}
		}
		List<Map.Entry<Integer, Integer>> bins = new ArrayList<>(counts.entrySet());
		// Largest count first, ties by ascending bin number.
		bins.sort(Map.Entry.<Integer, Integer>comparingByValue().reversed()
				.thenComparing(Map.Entry.comparingByKey()));
		DefaultTableModel t = table("Soft Bin", "Bin Name", byPercent ? "Percent" : "Count", "Cumulative %");
		int cumulative = 0;
		for (Map.Entry<Integer, Integer> bin : bins) {
			// With 100 parts in bins 1, 5 and 7 counted 80, 15 and 5, the Cumulative % column
			// reads 80.0, 95.0 and 100.0.
			cumulative += bin.getValue();
			t.addRow(new Object[] { bin.getKey(), names.get(bin.getKey()),
					byPercent ? (Object) percent(bin.getValue(), parts) : bin.getValue(), percent(cumulative, parts) });
		}
		return t;
	}

	/**
	 * Every test of each die (lot, wafer, x, y), in test order
	 */
	private static Map<List<Object>, List<PartInsertion>> dies(List<RecordBasedDataStore> stores) {
		// Keeps dies in the order first seen; Arrays.asList is used for the key because lot and
		// wafer may be null, which an ImmutableList rejects.
		Map<List<Object>, List<PartInsertion>> dies = new LinkedHashMap<>();
		for (RecordBasedDataStore store : stores) {
			List<DataRecord> mir = store.getRecords("MIR");
			// The lot comes from the first MIR of the store, or null without one.
			Object lot = mir.isEmpty() ? null : mir.get(0).get("lot_id");
			for (PartInsertion p : store.getParts()) {
				// Parts without both coordinates belong to no die and are left out of every die
				// report.
				if (p.getX() != null && p.getY() != null) {
					dies.computeIfAbsent(Arrays.asList(lot, p.getWaferId(), p.getX(), p.getY()),
							k -> new ArrayList<>()).add(p);
				}
			}
		}
		return dies;
	}

	private static TableModel waferBins(List<RecordBasedDataStore> stores, boolean changes) {
		DefaultTableModel t = changes
				? table("Wafer", "X", "Y", "Tests", "First Hard Bin", "First Soft Bin", "Final Hard Bin",
						"Final Soft Bin")
				: table("Wafer", "Part ID", "X", "Y", "Hard Bin", "Soft Bin");
		for (List<PartInsertion> tested : dies(stores).values()) {
			// Each list holds at least one part, so first and last always exist; the last is the
			// final test.
			PartInsertion first = tested.get(0);
			PartInsertion last = tested.get(tested.size() - 1);
			if (!changes) {
				t.addRow(new Object[] { last.getWaferId(), last.getPartId(), last.getX(), last.getY(),
						last.getHardBin(), last.getSoftBin() });
			} else if (tested.stream().anyMatch(p -> p.getHardBin() != first.getHardBin()
					|| p.getSoftBin() != first.getSoftBin())) {
				t.addRow(new Object[] { first.getWaferId(), first.getX(), first.getY(), tested.size(),
						first.getHardBin(), first.getSoftBin(), last.getHardBin(), last.getSoftBin() });
			}
		}
		return t;
	}

	/**
	 * Per x, y over all wafers: dies tested, dies passed (final test of each) and the most
	 * frequent soft bin, the lowest on a tie
	 */
	private static TableModel stackedBinMap(List<RecordBasedDataStore> stores) {
		Map<List<Integer>, List<PartInsertion>> sites = new LinkedHashMap<>();
		for (List<PartInsertion> tested : dies(stores).values()) {
			PartInsertion last = tested.get(tested.size() - 1);
			// X and Y are non-null here, since dies keeps only parts that have both.
			sites.computeIfAbsent(ImmutableList.of(last.getX(), last.getY()), k -> new ArrayList<>()).add(last);
		}
		DefaultTableModel t = table("X", "Y", "Tested", "Passed", "Most Frequent Bin");
		for (Map.Entry<List<Integer>, List<PartInsertion>> e : sites.entrySet()) {
			Map<Integer, Integer> bins = new TreeMap<>();
			e.getValue().forEach(p -> bins.merge(p.getSoftBin(), 1, Integer::sum));
			// Ties are broken by reversing the key order, so the lower bin wins: counts {1:2, 3:4,
			// 7:4} give 3. get() cannot fail because each site holds at least one die.
			int top = bins.entrySet().stream().max(Map.Entry.<Integer, Integer>comparingByValue()
					.thenComparing(Map.Entry.<Integer, Integer>comparingByKey().reversed())).get().getKey();
			t.addRow(new Object[] { e.getKey().get(0), e.getKey().get(1), e.getValue().size(),
					e.getValue().stream().filter(PartInsertion::isPassed).count(), top });
		}
		return t;
	}

	/**
	 * A row per lot, then a row per wafer (or per sub-lot when parts have no wafer) of that lot
	 */
	private static TableModel lotYield(List<RecordBasedDataStore> stores) {
		Map<String, Map<String, int[]>> lots = new LinkedHashMap<>();
		for (RecordBasedDataStore store : stores) {
			List<DataRecord> mir = store.getRecords("MIR");
			String lot = mir.isEmpty() ? null : (String) mir.get(0).get("lot_id");
			String subLot = mir.isEmpty() ? null : (String) mir.get(0).get("sblot_id");
			// A store without MIR files its parts under a null lot, which LinkedHashMap allows.
			Map<String, int[]> subs = lots.computeIfAbsent(lot, k -> new LinkedHashMap<>());
			for (PartInsertion p : store.getParts()) {
				// Parts without a wafer id are grouped by the store's sub-lot instead.
				int[] counts = subs.computeIfAbsent(p.getWaferId() != null ? p.getWaferId() : subLot,
						k -> new int[2]);
				counts[0]++;
				counts[1] += p.isPassed() ? 1 : 0;
			}
		}
		DefaultTableModel t = table("Lot", "Wafer/Sub-lot", "Parts", "Good Parts", "Yield %");
		for (Map.Entry<String, Map<String, int[]>> lot : lots.entrySet()) {
			int parts = lot.getValue().values().stream().mapToInt(c -> c[0]).sum();
			int good = lot.getValue().values().stream().mapToInt(c -> c[1]).sum();
			// The lot row leaves the second column null; wafers of 40 and 45 good parts out of 50
			// each give 100 parts, 85 good, 85.0.
			t.addRow(new Object[] { lot.getKey(), null, parts, good, percent(good, parts) });
			lot.getValue().forEach((sub, c) -> t.addRow(new Object[] { lot.getKey(), sub, c[0], c[1],
					percent(c[1], c[0]) }));
		}
		return t;
	}

	private static Long number(DataRecord r) {
		// test_num may be any Number; it is widened to long to key the test maps.
		return ((Number) r.get("test_num")).longValue();
	}

	/** TEST_FLG bit 7: the test failed */
	private static boolean failed(DataRecord r) {
		// test_flg must be an Integer here; a missing flag fails on unboxing.
		return ((Integer) r.get("test_flg") & 0x80) != 0;
	}

	/** n as a percentage of total, to two decimals; null when total is 0 */
	private static Double percent(int n, int total) {
		// Rounds to hundredths: 1 of 3 gives round(3333.33) = 3333, so 33.33; a total of 0 yields
		// an empty cell instead of dividing by zero.
		return total == 0 ? null : Math.round(10000.0 * n / total) / 100.0;
	}
}
