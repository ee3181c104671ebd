package spry.stdf;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.output.JsonExport;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.StdfRecordTypes;
import spry.reader.stdf.StdfUser;

/**
 * Builds the lot insertions of an STDF file while it streams past, keeping no records, and writes
 * them as JSON when the file is finished.
 */
public class StdfSummarizer implements StdfUser {
	private static Logger logger = Logger.getLogger("spry.filemanager");
	private File outputFile;
	private boolean calcAllStats;
	private DataFile dataFile;
	private List<StdfLotInsertion> insertions = new ArrayList<>();
	private StdfLotInsertion insertion;
	private boolean finished = false;

	/**
	 * @param outputFile   where finish() writes the JSON; one that cannot be written fails the read
	 * @param calcAllStats keep the mean, std dev, min and max of each test
	 */
	public StdfSummarizer(File outputFile, boolean calcAllStats) {
		this.outputFile = outputFile;
		this.calcAllStats = calcAllStats;
	}

	@Override
	public void setDataFile(DataFile dataFile) {
		this.dataFile = dataFile;
	}

	@Override
	public DataRecord processRecord(int len, short rectype, short recsub, ByteBuffer bb, long offset) {
		// When decode gives null, null is passed back and the record joins no insertion.
		DataRecord r = StdfRecordTypes.decode(rectype, recsub, bb);
		if (r == null) {
			return null;
		}
		// Each MIR opens a new insertion, so a file with several MIRs yields several, and records
		// before the first MIR join none.
		if (r.getType().equals("MIR")) {
			insertion = new StdfLotInsertion(dataFile, calcAllStats);
			insertions.add(insertion);
		}
		if (insertion != null) {
			insertion.addRecord(r);
		}
		return r;
	}

	@Override
	public void finish() {
		// FileWriter truncates outputFile; a write failure escapes as UncheckedIOException and
		// leaves isFinished false.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
			JsonExport.exportLi(insertions, writer);
		} catch (IOException e) {
			logger.warning("Could not write " + outputFile + ": " + e);
			throw new UncheckedIOException(e);
		}
		// This is set only after the JSON has been written.
		finished = true;
	}

	@Override
	public boolean isFinished() {
		return finished;
	}
}
