/*
 * Builds a lot insertion step by step as STDF records arrive through addRecord: the MIR fills lot,
 * program and tester attributes, the MRR the finish time, SDRs and WIRs the handler, probe card
 * and wafers, test records the per head and site test statistics, and PRRs the part counts. The
 * statistics live in the inherited part result holder's summaries, keyed by head and site. The
 * transient fields carry running state from which counts and averages are recomputed after each
 * record.
 */
package spry.reader.stdf;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.ActualLotInsertion;
import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.DataStoreFactory;
import spry.model.Lot;
import spry.model.ModelClassFactory;
import spry.model.Program;
import spry.model.bin.BinSummaryList;
import spry.model.equipment.TesterHeadSite;
import spry.model.test.TestStats;
import spry.qlc.utils.AwsS3Utils;

/**
 * A lot insertion built from the records of an STDF file as they are read, from its MIR to its MRR.
 */
public class StdfLotInsertion extends ActualLotInsertion {
	/**
	 * Running state used only while records are read; transient keeps it out of Gson and Java
	 * serialization.
	 */
	private transient boolean keepStats;
	/**
	 * Keys are the type letter plus test number, so a PTR 1001 and an FTR 1001 count as two tests,
	 * "P1001" and "F1001".
	 */
	private transient Set<String> tests = new HashSet<>();
	/**
	 * Kept in first-seen order so the wafer field reads like "W1,W2".
	 */
	private transient List<String> wafers = new ArrayList<>();
	/**
	 * Sum of the positive test_t values and how many parts had one; together they give the running
	 * average test time.
	 */
	private transient long testTimeSum;
	private transient int timedParts;

	/**
	 * Keeps test statistics when BasicSummaryList.isUseSummaryStatsGenerator().
	 */
	public StdfLotInsertion() {
		this(null, BasicSummaryList.isUseSummaryStatsGenerator());
	}

	/**
	 * @param keepStats whether to keep the mean, std dev, min and max of each test
	 */
	public StdfLotInsertion(DataFile file, boolean keepStats) {
		this.keepStats = keepStats;
		if (file != null) {
			setSourceFile(file);
			File source = file.getSourceFile();
			// A source that exists, or that is not an S3 path, uses File.length; only a missing S3
			// path asks AwsS3Utils for the size from its stored name.
			setFileSize(source.exists() || !DataStoreFactory.isS3Path(source) ? source.length() : AwsS3Utils.getSizeFromStoredName(source));
		}
	}

	public void setMir(MIR mir) {
		readMir(mir);
	}

	public void setMrr(MRR mrr) {
		setFinishTime(date(mrr.get("finish_t")));
	}

	/**
	 * Takes what this insertion needs from one of its records; other records are ignored.
	 */
	public void addRecord(DataRecord r) {
		switch (r.getType()) {
		case "MIR":
			readMir(r);
			break;
		case "MRR":
			setFinishTime(date(r.get("finish_t")));
			break;
		case "SDR":
			// A blank or absent id keeps the value an earlier SDR set rather than clearing it.
			if (!isEmpty(r.get("hand_id"))) {
				setHandler((String) r.get("hand_id"));
			}
			if (!isEmpty(r.get("card_id"))) {
				setProbeCard((String) r.get("card_id"));
			}
			break;
		case "WIR":
			String wafer = (String) r.get("wafer_id");
			// A repeated wafer id is ignored, so two WIRs for W1 still give "W1".
			if (!isEmpty(wafer) && !wafers.contains(wafer)) {
				wafers.add(wafer);
				setWafer(String.join(",", wafers));
			}
			break;
		case "PTR":
		case "MPR":
		case "FTR":
			addTestResult(r);
			break;
		case "PRR":
			addPart(r);
			break;
		case "HBR":
			nameBin(r, "hbin_num", "hbin_nam", true);
			break;
		case "SBR":
			nameBin(r, "sbin_num", "sbin_nam", false);
			break;
		default:
			break;
		}
	}

	private void readMir(DataRecord mir) {
		setStartTime(date(mir.get("start_t")));
		setStation(String.valueOf(mir.get("stat_num")));
		setModeCode((String) mir.get("mode_cod"));
		setRetestCode((String) mir.get("rtst_cod"));
		setLot(new Lot((String) mir.get("lot_id")));
		setPartType((String) mir.get("part_typ"));
		setNodeName((String) mir.get("node_nam"));
		setTesterType((String) mir.get("tstr_typ"));
		setProgram(ModelClassFactory.getFactory(Program.class).create(Program.makeKey((String) mir.get("job_nam"), (String) mir.get("job_rev"))));
		setSubLot((String) mir.get("sblot_id"));
		setOperator((String) mir.get("oper_nam"));
		setTestCode((String) mir.get("test_cod"));
		setTemperature((String) mir.get("tst_temp"));
		setUserText((String) mir.get("user_txt"));
		setFacility((String) mir.get("facil_id"));
		setProcId((String) mir.get("proc_id"));
		setFlowId((String) mir.get("flow_id"));
	}

	private BasicSummary<TesterHeadSite> summaryFor(DataRecord r) {
		// Absent head or site numbers read as 0 through value, so such records are looked up as
		// head 0, site 0.
		return getPartResultHolder().getBasicSummaryList().getSummary((int) value(r, "head_num"), (int) value(r, "site_num"));
	}

	private void addTestResult(DataRecord r) {
		String type = r.getType().substring(0, 1);
		long num = value(r, "test_num");
		String name = (String) r.get("test_txt");
		TestStats stats = summaryFor(r).getTest(type, num, name);
		// A name already set is kept; a later record only fills it in while it is still empty.
		if (isEmpty(stats.getName()) && !isEmpty(name)) {
			stats.setName(name);
		}
		int flags = (int) value(r, "test_flg");
		// The argument is true only when bit 7 (test failed) is set and bit 6 (no pass/fail
		// indication) is clear: 0x80 gives true, 0x00 and 0xC0 give false.
		stats.addExecution((flags & 0xC0) == 0x80);
		if (!type.equals("F") && r.get("opt_flag") != null) {
			int opt = (int) value(r, "opt_flag");
			// Bits 4 and 6 mark the low limit invalid or absent, bits 5 and 7 the high limit; the
			// first usable limit is kept.
			if (stats.getLoLimit() == null && (opt & 0x50) == 0) {
				stats.setLoLimit(real(r.get("lo_limit")));
			}
			if (stats.getHiLimit() == null && (opt & 0xA0) == 0) {
				stats.setHiLimit(real(r.get("hi_limit")));
			}
			if (isEmpty(stats.getUnits())) {
				stats.setUnits((String) r.get("units"));
			}
		}
		// bit 1: the result is not valid; bit 4: the test was not executed
		if (keepStats && (flags & 0x12) == 0) {
			if (type.equals("P")) {
				stats.addValue(real(r.get("result")));
			} else if (type.equals("M") && r.get("rtn_rslt") != null) {
				for (Object v : (List<?>) r.get("rtn_rslt")) {
					stats.addValue(real(v));
				}
			}
		}
		tests.add(type + num);
		// Both counts are recomputed after each test record rather than incremented.
		setTestCount(tests.size());
		setSiteCount(getPartResultHolder().getBasicSummaryList().getCombinedSummaries().size());
	}

	private void addPart(DataRecord prr) {
		boolean good = isGood(prr);
		summaryFor(prr).addPart((int) value(prr, "hard_bin"), (int) value(prr, "soft_bin"), good);
		setPartResultCount(getPartResultCount() + 1);
		if (good) {
			setGoodPartCount(getGoodPartCount() + 1);
		}
		long testTime = value(prr, "test_t");
		// Parts without a test time are left out of the average: times 100, 0 and 300 give a sum
		// of 400 over 2 parts, so 200.
		if (testTime > 0) {
			testTimeSum += testTime;
			timedParts++;
			setAvgTestTime((double) testTimeSum / timedParts);
		}
		setSiteCount(getPartResultHolder().getBasicSummaryList().getCombinedSummaries().size());
	}

	/**
	 * Names the bin in the summaries the record covers: all of them for head 255, else its head
	 * and site.
	 */
	private void nameBin(DataRecord r, String numField, String nameField, boolean hard) {
		String name = (String) r.get(nameField);
		if (isEmpty(name)) {
			return;
		}
		int head = (int) value(r, "head_num");
		TesterHeadSite headSite = new TesterHeadSite(head, (int) value(r, "site_num"));
		for (BasicSummary<TesterHeadSite> summary : getPartResultHolder().getBasicSummaryList().getCombinedSummaries().values()) {
			if (head == 255 || summary.getKey().equals(headSite)) {
				BinSummaryList bins = hard ? summary.getHardBins() : summary.getSoftBins();
				bins.setName((int) value(r, numField), name);
			}
		}
	}

	/**
	 * A PRR's part passed when its part flag says neither failed (bit 3) nor unknown (bit 4).
	 */
	public static boolean isGood(DataRecord prr) {
		return (value(prr, "part_flg") & 0x18) == 0;
	}

	/**
	 * A number or flag field; 0 when the record leaves it off.
	 */
	public static long value(DataRecord r, String field) {
		Object v = r.get(field);
		return v == null ? 0 : ((Number) v).longValue();
	}

	/**
	 * An R4 value as the double its decimal text reads as (0.01f gives 0.01, not 0.0099999997...).
	 */
	private static double real(Object r4) {
		return Double.parseDouble(r4.toString());
	}

	private static Date date(Object seconds) {
		// STDF times are seconds since the epoch; Date wants milliseconds.
		return seconds == null ? null : new Date(((Number) seconds).longValue() * 1000);
	}

	private static boolean isEmpty(Object s) {
		return s == null || ((String) s).isEmpty();
	}
}
