package spry.stdf.converter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.ReplaceFilter;
import spry.reader.stdf.StdfReader;
import spry.reader.stdf.StdfRecordTypes;
import spry.reader.stdf.StdfUser;

/**
 * Rewrites an STDF file with some record fields changed.
 */
public class StdfFixer {
	static Logger logger = Logger.getLogger("spry.filemanager");

	/** The value the specification gives a count that is not known. */
	private static final long MISSING = 4294967295L;

	/**
	 * Rewrites the file in place, through a temporary file beside it: each filter's field is set in
	 * every record of its type, and every other record is copied byte for byte. A file whose name
	 * ends in "gz" is read and written as gzip.
	 *
	 * @param description what is changed, for the log
	 * @param appendWrr adds a WRR for each WIR that has none, before the next WIR of the same head,
	 *            before the MRR, or at the end
	 * @param unused not used (callers pass false)
	 * @return false when the file could not be read or written; it is then left as it was
	 */
	public static boolean filterFile(List<ReplaceFilter> filters, File file, String description,
			boolean appendWrr, boolean unused) {
		// Case is ignored, so both ".gz" and ".stdgz" names are read and written as gzip.
		boolean gzip = file.getName().toLowerCase().endsWith("gz");
		File temp = null;
		try {
			// The temporary file is made in the same folder so that the move below replaces the
			// original in one step. The original stays untouched until the output is complete.
			temp = File.createTempFile(file.getName(), ".tmp", file.getAbsoluteFile().getParentFile());
			// The resources close before the move. Closing the gzip stream writes its trailer, so
			// moving the file inside this block would leave a cut-off file.
			try (InputStream in = gzip ? new GZIPInputStream(new FileInputStream(file)) : new FileInputStream(file);
					OutputStream out = new BufferedOutputStream(gzip ? new GZIPOutputStream(new FileOutputStream(temp))
							: new FileOutputStream(temp))) {
				new StdfReader(new Fixer(filters, appendWrr, out)).readFile(in, new DataFile(file));
			}
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			logger.info("Changed " + file + ": " + description);
			return true;
		} catch (IOException | UncheckedIOException e) {
			logger.warning("Could not change " + file + ": " + e);
			// A failed run leaves only the original file.
			if (temp != null)
				temp.delete();
			return false;
		}
	}

	/** A WIR still waiting for its WRR, with the parts seen since. */
	private static class Wafer {
		DataRecord wir;
		long parts, good;
	}

	private static class Fixer implements StdfUser {
		private final List<ReplaceFilter> filters;
		private final boolean appendWrr;
		private final OutputStream out;
		/**
		 * Open wafers are keyed by head_num, with at most one open WIR per head.
		 */
		private final Map<Integer, Wafer> wafers = new HashMap<Integer, Wafer>();
		/**
		 * Taken from the records being read, so written records, including added WRRs, use the
		 * file's byte order.
		 */
		private ByteOrder order;

		Fixer(List<ReplaceFilter> filters, boolean appendWrr, OutputStream out) {
			this.filters = filters;
			this.appendWrr = appendWrr;
			this.out = out;
		}

		@Override
		public void finish() {
			// The keys are copied because writeWrr removes entries. A wafer still open at the end
			// gets a WRR with its WIR's start time.
			for (Integer head : new ArrayList<Integer>(wafers.keySet()))
				writeWrr(head, null);
		}

		@Override
		public boolean isFinished() {
			return false;
		}

		@Override
		public DataRecord processRecord(int len, short rectype, short recsub, ByteBuffer bb, long offset) {
			order = bb.order();
			String type = StdfRecordTypes.getName(rectype, recsub);
			boolean change = false;
			for (ReplaceFilter filter : filters)
				change |= filter.getRecordType().equals(type);
			DataRecord r = null;
			// Only records that are changed or needed for WRR counting are decoded. A type may be
			// null for a record the type table does not name.
			if (change || appendWrr && type != null && type.matches("WIR|WRR|PRR|MRR"))
				r = StdfRecordTypes.decode(rectype, recsub, bb);
			if (change)
				replace(r);
			// This runs after replace, so an added WRR takes site_grp and wafer_id from the
			// changed WIR. It also runs before the write below, so a WRR added here lands ahead of
			// the WIR or MRR that closed its wafer.
			if (appendWrr && r != null)
				track(r);
			try {
				if (change)
					out.write(StdfRecordTypes.encode(r, order));
				else {
					// An unchanged record is written as read: a 4-byte header (length, type,
					// subtype) in the file's byte order, then len bytes of body.
					out.write(ByteBuffer.allocate(4).order(order).putShort((short) len)
							.put((byte) rectype).put((byte) recsub).array());
					out.write(bb.array(), bb.arrayOffset(), len);
				}
			} catch (IOException e) {
				// The callback cannot throw IOException, so filterFile unwraps this.
				throw new UncheckedIOException(e);
			}
			return r;
		}

		private void replace(DataRecord r) {
			for (ReplaceFilter filter : filters)
				if (filter.getRecordType().equals(r.getType()))
					r.set(filter.getField(), filter.getValue());
		}

		private void track(DataRecord r) {
			Integer head = (Integer) r.get("head_num");
			Wafer wafer = wafers.get(head);
			switch (r.getType()) {
			case "WIR":
				// A second WIR on the same head first closes the previous wafer.
				if (wafer != null)
					writeWrr(head, null);
				wafer = new Wafer();
				wafer.wir = r;
				wafers.put(head, wafer);
				break;
			case "WRR":
				// A WRR already in the file closes its wafer, so no WRR is added for it.
				wafers.remove(head);
				break;
			case "PRR":
				// A PRR on a head with no open WIR is not counted.
				if (wafer != null) {
					wafer.parts++;
					// good: bit 3 (failed) and bit 4 (no pass/fail) clear
					if (((Integer) r.get("part_flg") & 0x18) == 0)
						wafer.good++;
				}
				break;
			case "MRR":
				for (Integer open : new ArrayList<Integer>(wafers.keySet()))
					writeWrr(open, (Long) r.get("finish_t"));
				break;
			}
		}

		/**
		 * @param finish the finish time, or null for the WIR's start time
		 */
		private void writeWrr(Integer head, Long finish) {
			// Only for a head with an open wafer; the wafer is removed here.
			Wafer wafer = wafers.remove(head);
			DataRecord wrr = new DataRecord("WRR");
			wrr.set("head_num", head);
			wrr.set("site_grp", wafer.wir.get("site_grp"));
			wrr.set("finish_t", finish != null ? finish : wafer.wir.get("start_t"));
			wrr.set("part_cnt", wafer.parts);
			wrr.set("rtst_cnt", MISSING);
			wrr.set("abrt_cnt", MISSING);
			wrr.set("good_cnt", wafer.good);
			wrr.set("func_cnt", MISSING);
			wrr.set("wafer_id", wafer.wir.get("wafer_id"));
			// WRR filters apply to added WRRs as well.
			replace(wrr);
			try {
				out.write(StdfRecordTypes.encode(wrr, order));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
