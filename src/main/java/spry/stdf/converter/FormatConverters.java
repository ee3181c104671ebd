package spry.stdf.converter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.common.collect.ImmutableList;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.reader.stdf.StdfRecordTypes;
import spry.util.FileUtils;
import spry.util.Pair;

/**
 * Converters that turn other file formats into STDF, by file extension.
 * A CSV or WAT file has a header line of column names and one line per part. The columns LOT,
 * SUBLOT, WAFER, X, Y, SITE, PART, HBIN and SBIN (any case, each optional) are the part's
 * attributes; every other column is a parametric test, numbered in column order, whose name may
 * be followed by its unit in brackets ("VTH [V]"). An empty cell is a test that did not run.
 * Bins default to 1, and a part passes when its hard bin is 1.
 */
public class FormatConverters {
	static Logger logger = Logger.getLogger("spry.filemanager");
	private static final List<String> ATTRIBUTES = ImmutableList.of("LOT", "SUBLOT", "WAFER", "X", "Y", "SITE", "PART", "HBIN", "SBIN");
	private static final Pattern UNIT = Pattern.compile("(.*?)\\s*\\[(.*)\\]");
	private static FormatConverters instance;

	/**
	 * The instance is made on first call; the method is synchronized so only one is ever created.
	 */
	public static synchronized FormatConverters getInstance() {
		if (instance == null)
			instance = new FormatConverters();
		return instance;
	}

	/**
	 * A function (file, output folder) that writes the file as STDF into the folder and returns it
	 * with its loaded data store; it returns null when the file cannot be converted, as it does for
	 * every extension other than csv and wat.
	 */
	public BiFunction<File, File, Pair<DataFile, DataStore>> getConverter(String extension) {
		String ext = extension.toLowerCase();
		if (ext.equals("csv") || ext.equals("wat"))
			return this::convertCsv;
		// This never returns null itself; only the returned function does.
		return (file, outputDir) -> null;
	}

	private Pair<DataFile, DataStore> convertCsv(File file, File outputDir) {
		try {
			String name = FileUtils.getBaseName(file);
			// Times are the file's modification time in seconds.
			byte[] stdf = makeStdf(Files.readAllLines(file.toPath()), name, file.lastModified() / 1000);
			File out = new File(outputDir, name + ".stdf");
			Files.write(out.toPath(), stdf);
			DataFile df = new DataFile(out);
			return new Pair<DataFile, DataStore>(df, DataStoreFactory.getInstance().loadDataFile(df));
		} catch (IOException | RuntimeException e) {
			logger.warning("Cannot convert " + file.getAbsolutePath() + ": " + e);
			return null;
		}
	}

	private byte[] makeStdf(List<String> lines, String name, long time) throws IOException {
		lines.removeIf(String::isBlank);
		String[] header = split(lines.get(0));
		Map<String, Integer> attr = new HashMap<>();
		List<Integer> testCols = new ArrayList<>();
		List<String> names = new ArrayList<>(), units = new ArrayList<>();
		for (int i = 0; i < header.length; i++) {
			// Attribute names match in any case; test names keep the header's own case.
			String col = header[i].toUpperCase();
			if (ATTRIBUTES.contains(col)) {
				attr.put(col, i);
				continue;
			}
			testCols.add(i);
			// "VTH [V]" gives the name "VTH" and the unit "V"; a header not ending in "]" has no
			// unit.
			Matcher m = UNIT.matcher(header[i]);
			boolean hasUnit = m.matches();
			names.add(hasUnit ? m.group(1) : header[i]);
			units.add(hasUnit ? m.group(2) : "");
		}
		if (testCols.isEmpty())
			throw new IllegalArgumentException("no test column");
		// Parts are grouped by wafer (null without a wafer), in the order the wafers first appear.
		Map<String, List<String[]>> wafers = new LinkedHashMap<>();
		String lot = null, sublot = null;
		for (String line : lines.subList(1, lines.size())) {
			String[] cells = split(line);
			if (cells.length != header.length)
				throw new IllegalArgumentException("line does not match the header: " + line);
			wafers.computeIfAbsent(cell(cells, attr, "WAFER"), w -> new ArrayList<>()).add(cells);
			// The first non-empty LOT and SUBLOT in the file are kept for the MIR.
			lot = lot == null ? cell(cells, attr, "LOT") : lot;
			sublot = sublot == null ? cell(cells, attr, "SUBLOT") : sublot;
		}

		List<DataRecord> recs = new ArrayList<>();
		// cpu_type 2 declares the little-endian byte order used when the records are encoded
		// below.
		recs.add(record("FAR", "cpu_type", 2, "stdf_ver", 4));
		// Without a LOT value, the file's base name is the lot.
		recs.add(record("MIR", "setup_t", time, "start_t", time, "stat_num", 1, "mode_cod", "P", "burn_tim", 65535,
				"lot_id", lot == null ? name : lot, "part_typ", name, "job_nam", name, "sblot_id", sublot));
		Map<Integer, int[]> hbins = new TreeMap<>(), sbins = new TreeMap<>();
		// exec[t] counts the parts with a value for test t, for that test's TSR.
		long[] exec = new long[testCols.size()];
		long partCount = 0, goodCount = 0;
		for (Map.Entry<String, List<String[]>> wafer : wafers.entrySet()) {
			if (wafer.getKey() != null)
				recs.add(record("WIR", "head_num", 1, "site_grp", 255, "start_t", time, "wafer_id", wafer.getKey()));
			long waferParts = 0, waferGood = 0;
			for (String[] cells : wafer.getValue()) {
				int site = number(cells, attr, "SITE", 1);
				recs.add(record("PIR", "head_num", 1, "site_num", site));
				int tests = 0;
				// Tests are numbered from 1 in the order of the test columns, with attribute
				// columns skipped.
				for (int t = 0; t < testCols.size(); t++) {
					String value = cells[testCols.get(t)];
					if (value.isEmpty())
						continue;
					tests++;
					exec[t]++;
					// No limits: opt_flag says there is neither a low nor a high limit.
					recs.add(record("PTR", "test_num", t + 1L, "head_num", 1, "site_num", site,
							"result", Float.parseFloat(value), "test_txt", names.get(t), "opt_flag", 0xC0,
							"units", units.get(t)));
				}
				// Missing bins default to 1, which passes.
				int hbin = number(cells, attr, "HBIN", 1), sbin = number(cells, attr, "SBIN", 1);
				boolean pass = hbin == 1;
				partCount++;
				waferParts++;
				goodCount += pass ? 1 : 0;
				waferGood += pass ? 1 : 0;
				countBin(hbins, hbin, pass);
				countBin(sbins, sbin, pass);
				String part = cell(cells, attr, "PART");
				// part_flg 0x08 marks a failed part. A missing X or Y becomes -32768, and a
				// missing part ID becomes the running count over the file, e.g. "3" for the third
				// part.
				recs.add(record("PRR", "head_num", 1, "site_num", site, "part_flg", pass ? 0 : 0x08,
						"num_test", tests, "hard_bin", hbin, "soft_bin", sbin, "x_coord", number(cells, attr, "X", -32768),
						"y_coord", number(cells, attr, "Y", -32768), "test_t", 0L,
						"part_id", part == null ? String.valueOf(partCount) : part));
			}
			if (wafer.getKey() != null)
				recs.add(record("WRR", "head_num", 1, "site_grp", 255, "finish_t", time, "part_cnt", waferParts,
						"good_cnt", waferGood, "wafer_id", wafer.getKey()));
		}
		// The summary records use head 255, the STDF total over all heads, and the TreeMaps emit
		// bins in ascending order.
		for (Map.Entry<Integer, int[]> bin : hbins.entrySet())
			recs.add(record("HBR", "head_num", 255, "site_num", 0, "hbin_num", bin.getKey(),
					"hbin_cnt", (long) bin.getValue()[0], "hbin_pf", bin.getValue()[1] == 1 ? "P" : "F"));
		for (Map.Entry<Integer, int[]> bin : sbins.entrySet())
			recs.add(record("SBR", "head_num", 255, "site_num", 0, "sbin_num", bin.getKey(),
					"sbin_cnt", (long) bin.getValue()[0], "sbin_pf", bin.getValue()[1] == 1 ? "P" : "F"));
		recs.add(record("PCR", "head_num", 255, "site_num", 0, "part_cnt", partCount,
				"good_cnt", goodCount));
		for (int t = 0; t < testCols.size(); t++)
			recs.add(record("TSR", "head_num", 255, "site_num", 0, "test_typ", "P", "test_num", t + 1L,
					"exec_cnt", exec[t], "test_nam", names.get(t)));
		recs.add(record("MRR", "finish_t", time));

		// FAR must stay first. StdfSummarizer starts an insertion only at the MIR.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (DataRecord r : recs)
			out.write(StdfRecordTypes.encode(r, ByteOrder.LITTLE_ENDIAN));
		return out.toByteArray();
	}

	private static String[] split(String line) {
		// The -1 limit keeps trailing empty cells, so "1,2," gives three cells and matches a
		// three-column header. There is no quoting: every comma splits.
		String[] cells = line.split(",", -1);
		for (int i = 0; i < cells.length; i++)
			cells[i] = cells[i].trim();
		return cells;
	}

	/**
	 * The attribute's cell, or null when the column is missing or the cell empty.
	 */
	private static String cell(String[] cells, Map<String, Integer> attr, String column) {
		Integer i = attr.get(column);
		return i == null || cells[i].isEmpty() ? null : cells[i];
	}

	private static int number(String[] cells, Map<String, Integer> attr, String column, int missing) {
		String value = cell(cells, attr, column);
		// A value that is not an integer throws NumberFormatException.
		return value == null ? missing : Integer.parseInt(value);
	}

	/**
	 * Counts a part in its bin; a bin passes when its parts pass.
	 */
	private static void countBin(Map<Integer, int[]> bins, int bin, boolean pass) {
		// entry[0] counts parts; entry[1] holds the pass flag of the last part counted.
		int[] entry = bins.computeIfAbsent(bin, b -> new int[2]);
		entry[0]++;
		entry[1] = pass ? 1 : 0;
	}

	/**
	 * A record of the given field values; the encoder writes fields left out before a set one as
	 * 0, "" or a space.
	 */
	private static DataRecord record(String type, Object... fieldValues) {
		DataRecord r = new DataRecord(type);
		// Arguments alternate field name and value; an odd count throws.
		for (int i = 0; i < fieldValues.length; i += 2)
			r.set((String) fieldValues[i], fieldValues[i + 1]);
		return r;
	}
}
