package spry.model.part;

import java.util.ArrayList;
import java.util.List;

import spry.input.DataRecord;
import spry.reader.stdf.StdfLotInsertion;

/**
 * One part tested at one head and site: from its PIR to its PRR, with the test records between.
 */
public class PartInsertion {
	private int head;
	private int site;
	private String partId;
	private Integer x;
	private Integer y;
	private int hardBin;
	private int softBin;
	private boolean passed;
	private long testTime;
	private String waferId;
	/**
	 * transient: Java serialization skips it, so a part read back that way has null results.
	 */
	private transient List<DataRecord> results = new ArrayList<>();

	public PartInsertion(int head, int site, String waferId) {
		this.head = head;
		this.site = site;
		this.waferId = waferId;
	}

	/**
	 * Takes the part's id, coordinates (null when the PRR leaves them at -32768), bins, pass flag
	 * and test time from its PRR.
	 */
	public void setPrr(DataRecord prr) {
		// Only the PRR sets these. Until setPrr runs, the bins and test time stay 0, the id is
		// null and passed is false.
		partId = (String) prr.get("part_id");
		x = coordinate(prr.get("x_coord"));
		y = coordinate(prr.get("y_coord"));
		hardBin = (int) StdfLotInsertion.value(prr, "hard_bin");
		softBin = (int) StdfLotInsertion.value(prr, "soft_bin");
		passed = StdfLotInsertion.isGood(prr);
		testTime = StdfLotInsertion.value(prr, "test_t");
	}

	private static Integer coordinate(Object value) {
		// The value must be an Integer or null; both null and -32768 give null. For example,
		// -32768 gives null and 5 gives 5.
		return value == null || ((Integer) value) == -32768 ? null : (Integer) value;
	}

	public int getHead() {
		return head;
	}

	public int getSite() {
		return site;
	}

	public String getPartId() {
		return partId;
	}

	public Integer getX() {
		return x;
	}

	public Integer getY() {
		return y;
	}

	public int getHardBin() {
		return hardBin;
	}

	public int getSoftBin() {
		return softBin;
	}

	public boolean isPassed() {
		return passed;
	}

	public long getTestTime() {
		return testTime;
	}

	public String getWaferId() {
		return waferId;
	}

	/**
	 * The part's PTR, MPR and FTR records, in file order.
	 */
	public List<DataRecord> getResults() {
		return results;
	}
}
