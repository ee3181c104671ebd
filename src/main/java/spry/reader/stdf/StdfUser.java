package spry.reader.stdf;

import java.nio.ByteBuffer;

import spry.input.DataFile;
import spry.input.DataRecord;

/**
 * Receives the records of a file from StdfReader.
 */
public interface StdfUser {
	/**
	 * Called once the reader stops, at the end of the data or when isFinished is true.
	 */
	void finish();

	/**
	 * The reader stops before the next record when this is true.
	 */
	boolean isFinished();

	/**
	 * @param len length of the record body
	 * @param bb the body (position 0, limit len) in the file's byte order
	 * @param offset byte offset of the record header in the stream
	 */
	DataRecord processRecord(int len, short rectype, short recsub, ByteBuffer bb, long offset);

	/**
	 * Told the file being read before its first record (StdfSummarizer names it in its insertions).
	 */
	default void setDataFile(DataFile file) {
	}
}
