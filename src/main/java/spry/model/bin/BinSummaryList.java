package spry.model.bin;

import java.util.Map;
import java.util.TreeMap;

/**
 * Part counts per bin number, with the bin names the HBR/SBR records give.
 */
public class BinSummaryList {
	/**
	 * TreeMaps keep the bins in numeric order. Names and counts are kept apart, so a bin can have
	 * either without the other.
	 */
	private Map<Integer, Integer> counts = new TreeMap<>();
	private Map<Integer, String> names = new TreeMap<>();

	public Map<Integer, Integer> getCounts() {
		return counts;
	}

	/**
	 * Null when no summary record named the bin.
	 */
	public String getName(int bin) {
		return names.get(bin);
	}

	public Map<Integer, String> getNames() {
		return names;
	}

	public void setName(int bin, String name) {
		names.put(bin, name);
	}

	public void addPart(int bin) {
		// The first part in a bin stores 1; each later part adds 1.
		counts.merge(bin, 1, Integer::sum);
	}
}
