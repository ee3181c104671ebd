package spry.input;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One STDF record: its type ("MIR", "PTR", ...) and its fields under their specification names in
 * lower case. The value forms are listed in StdfRecordTypes.
 */
public class DataRecord {
	private final String type;
	/**
	 * LinkedHashMap keeps insertion order, which getFields relies on.
	 */
	private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

	public DataRecord(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/**
	 * @return the value, or null when the record ends before this optional field
	 */
	public Object get(String field) {
		return fields.get(field);
	}

	public void set(String field, Object value) {
		// Setting a field again replaces its value but keeps its place in the order.
		fields.put(field, value);
	}

	/**
	 * The fields in the order they were read, which for a read record is the specification order.
	 */
	public Map<String, Object> getFields() {
		// The live map: changes made through it change the record.
		return fields;
	}
}
