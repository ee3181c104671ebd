package spry.input;

/**
 * Sets one field of every record of one type to a value, when StdfFixer rewrites a file.
 */
public class ReplaceFilter {
	/**
	 * All three are fixed at construction; the value is kept as text.
	 */
	private final String recordType;
	private final String field;
	private final String value;

	public ReplaceFilter(String recordType, String field, String value) {
		this.recordType = recordType;
		this.field = field;
		this.value = value;
	}

	public String getRecordType() {
		return recordType;
	}

	public String getField() {
		return field;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		// For example MIR.lot_id=A1.
		return recordType + "." + field + "=" + value;
	}
}
