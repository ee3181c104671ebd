package spry.model.part;

import spry.model.BasicSummaryList;

/**
 * The part results of one lot insertion, summarised per head and site.
 */
public class DefaultPartResultHolder {
	/**
	 * Made with the holder and never replaced, so every caller shares one list.
	 */
	private BasicSummaryList basicSummaryList = new BasicSummaryList();

	public BasicSummaryList getBasicSummaryList() {
		return basicSummaryList;
	}
}
