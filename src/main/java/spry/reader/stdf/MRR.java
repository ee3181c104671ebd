/*
 * A DataRecord of type "MRR" whose readRecord fills fields via StdfRecordTypes.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

import spry.input.DataRecord;

/**
 * Master Results Record.
 */
public class MRR extends DataRecord {
	public MRR() {
		super("MRR");
	}

	public void readRecord(ByteBuffer bb) {
		StdfRecordTypes.readFields(this, bb);
	}
}
