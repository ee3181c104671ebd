/*
 * A DataRecord of type "MIR" whose readRecord fills fields via StdfRecordTypes.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

import spry.input.DataRecord;

/**
 * Master Information Record.
 */
public class MIR extends DataRecord {
	public MIR() {
		super("MIR");
	}

	public void readRecord(ByteBuffer bb) {
		StdfRecordTypes.readFields(this, bb);
	}
}
