package spry.reader.stdf;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import spry.input.DataFile;

/**
 * Reads the records of an STDF V4 stream and hands each one to its StdfUser.
 */
public class StdfReader {
	private static BigInteger apiKey;
	private final StdfUser user;

	public StdfReader() {
		this(null);
	}

	public StdfReader(StdfUser user) {
		this.user = user;
	}

	public static void setApiKey(BigInteger key) {
		apiKey = key;
	}

	/**
	 * Reads records until the data ends or the user is finished, then calls the user's finish. The
	 * byte order comes from the FAR's cpu_type (1 big endian, otherwise little endian). The stream
	 * is not closed.
	 *
	 * @throws IOException when the stream does not start with a FAR
	 */
	public void readFile(InputStream in, DataFile file) throws IOException {
		InputStream data = new BufferedInputStream(in);
		// The FAR is peeked at and then read again as the first record.
		data.mark(5);
		byte[] far = data.readNBytes(5);
		// Bytes 2 and 3 of a FAR are rec_typ 0 and rec_sub 10. Byte 4 is cpu_type.
		if (far.length < 5 || far[2] != 0 || far[3] != 10)
			throw new IOException("Not an STDF file: " + file);
		data.reset();
		ByteOrder order = far[4] == 1 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
		byte[] header = new byte[4];
		long offset = 0;
		if (user != null)
			user.setDataFile(file);
		// With no user, every record is read and dropped.
		while (user == null || !user.isFinished()) {
			if (data.readNBytes(header, 0, 4) < 4)
				break;
			// The record length is unsigned, from 0 to 65535, and leaves out the 4 header bytes.
			int len = ByteBuffer.wrap(header).order(order).getShort() & 0xffff;
			byte[] body = data.readNBytes(len);
			// A last record cut short is dropped and reading stops, without an error.
			if (body.length < len)
				break;
			if (user != null)
				user.processRecord(len, (short) (header[2] & 0xff), (short) (header[3] & 0xff),
						ByteBuffer.wrap(body).order(order), offset);
			// offset is where the record's header starts in the stream: the FAR is at 0, and with
			// a 2-byte body the next record is at 6.
			offset += 4 + len;
		}
		if (user != null)
			user.finish();
	}
}
