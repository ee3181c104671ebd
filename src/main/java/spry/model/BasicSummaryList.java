package spry.model;

import java.util.Map;
import java.util.TreeMap;

import spry.model.equipment.TesterHeadSite;

/**
 * The summaries of one lot insertion, one per tester head and site.
 */
public class BasicSummaryList {
	/** Whether a full load keeps test statistics (mean, std dev, min, max). */
	private static boolean useSummaryStatsGenerator = true;

	/**
	 * TreeMap keeps the summaries ordered by head, then site.
	 */
	private Map<TesterHeadSite, BasicSummary<TesterHeadSite>> summaries = new TreeMap<>();

	/**
	 * Static, and read when a file loader is made, so a change affects only loads that start
	 * afterwards.
	 */
	public static void setUseSummaryStatsGenerator(boolean use) {
		useSummaryStatsGenerator = use;
	}

	public static boolean isUseSummaryStatsGenerator() {
		return useSummaryStatsGenerator;
	}

	public Map<TesterHeadSite, BasicSummary<TesterHeadSite>> getCombinedSummaries() {
		return summaries;
	}

	/**
	 * The summary for this head and site, made on first use.
	 */
	public BasicSummary<TesterHeadSite> getSummary(int head, int site) {
		return summaries.computeIfAbsent(new TesterHeadSite(head, site), BasicSummary::new);
	}
}
