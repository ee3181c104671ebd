package spry.model;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import spry.model.bin.BinSummaryList;
import spry.model.test.TestStats;

/**
 * The parts, good parts, hard and soft bins and per-test results under one key (a head and site).
 */
public class BasicSummary<T> {
	private T key;
	private int partCount;
	private int goodCount;
	private BinSummaryList hardBins = new BinSummaryList();
	private BinSummaryList softBins = new BinSummaryList();
	/** By test type and number, e.g. "P100". */
	private Map<String, TestStats> tests = new LinkedHashMap<>();

	public BasicSummary(T key) {
		this.key = key;
	}

	/**
	 * Every part counts once in each bin list, so each list's counts add up to partCount.
	 */
	public void addPart(int hardBin, int softBin, boolean good) {
		partCount++;
		if (good) {
			goodCount++;
		}
		hardBins.addPart(hardBin);
		softBins.addPart(softBin);
	}

	/**
	 * The test's stats, made on first use.
	 */
	public TestStats getTest(String type, long number, String name) {
		// The key joins type and number, e.g. "P" and 100 give "P100". Only the first call's name
		// is kept for a test; later names are ignored.
		return tests.computeIfAbsent(type + number, k -> new TestStats(number, name, type));
	}

	public T getKey() {
		return key;
	}

	public int getPartCount() {
		return partCount;
	}

	public int getGoodCount() {
		return goodCount;
	}

	public BinSummaryList getHardBins() {
		return hardBins;
	}

	public BinSummaryList getSoftBins() {
		return softBins;
	}

	public Collection<TestStats> getTestStats() {
		// A live view, in the order the tests were first seen.
		return tests.values();
	}
}
