package spry.model.test;

/**
 * One test's results at one head and site: executions and fails, and when statistics are kept,
 * the mean, sample standard deviation, minimum and maximum of its valid results.
 */
public class TestStats {
	private long number;
	private String name;
	private String type;
	private String units;
	private Double loLimit;
	private Double hiLimit;
	private int executions;
	private int fails;
	private Double mean;
	private Double stdDev;
	private Double min;
	private Double max;
	/** Running values for the statistics; not needed once written out. */
	private transient int valueCount;
	/**
	 * Sum of squared differences from the running mean, updated in the manner of Welford's method.
	 */
	private transient double sumSquaredDiffs;

	/**
	 * @param type "P" (PTR), "M" (MPR) or "F" (FTR)
	 */
	public TestStats(long number, String name, String type) {
		this.number = number;
		this.name = name;
		this.type = type;
	}

	public void addExecution(boolean failed) {
		// Executions and fails are counted apart from addValue, so a failed execution without a
		// valid result still counts.
		executions++;
		if (failed) {
			fails++;
		}
	}

	/**
	 * Adds a valid result to the statistics (an MPR execution holds several).
	 */
	public void addValue(double value) {
		valueCount++;
		double oldMean = mean == null ? 0 : mean;
		// The mean must be updated before the next line, which uses both the old and the new mean.
		mean = oldMean + (value - oldMean) / valueCount;
		// For values 2 then 4, the mean goes 2 then 3, and this sum gains (4-2)*(4-3) = 2.
		sumSquaredDiffs += (value - oldMean) * (value - mean);
		// A single value gives a deviation of 0, not a division by zero; for 2 and 4 it is
		// sqrt(2/1) ≈ 1.414.
		stdDev = valueCount > 1 ? Math.sqrt(sumSquaredDiffs / (valueCount - 1)) : 0.0;
		min = min == null ? value : Math.min(min, value);
		max = max == null ? value : Math.max(max, value);
	}

	public long getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	public Double getLoLimit() {
		return loLimit;
	}

	public void setLoLimit(Double loLimit) {
		this.loLimit = loLimit;
	}

	public Double getHiLimit() {
		return hiLimit;
	}

	public void setHiLimit(Double hiLimit) {
		this.hiLimit = hiLimit;
	}

	public int getExecutions() {
		return executions;
	}

	public int getFails() {
		return fails;
	}

	public Double getMean() {
		return mean;
	}

	public Double getStdDev() {
		return stdDev;
	}

	public Double getMin() {
		return min;
	}

	public Double getMax() {
		return max;
	}
}
