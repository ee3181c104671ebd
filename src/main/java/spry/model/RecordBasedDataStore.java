package spry.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.part.PartInsertion;

/**
 * One file loaded whole: its records in file order, its parts and its lot insertions.
 */
public class RecordBasedDataStore extends DataStore {
	private DataFile dataFile;
	/**
	 * Package-private so that DataStoreFactory's loader can fill the lists directly.
	 */
	List<DataRecord> records = new ArrayList<>();
	List<PartInsertion> parts = new ArrayList<>();
	List<LotInsertion> lotInsertions = new ArrayList<>();

	public RecordBasedDataStore(DataFile dataFile) {
		this.dataFile = dataFile;
	}

	public DataFile getDataFile() {
		return dataFile;
	}

	public List<DataRecord> getRecords() {
		return records;
	}

	/**
	 * The records of one type ("PTR", ...), in file order.
	 */
	public List<DataRecord> getRecords(String type) {
		// Builds a new list on each call by scanning every record.
		return records.stream().filter(r -> r.getType().equals(type)).collect(Collectors.toList());
	}

	public List<PartInsertion> getParts() {
		return parts;
	}

	@Override
	public List<LotInsertion> getLotInsertions() {
		return lotInsertions;
	}

	@Override
	public void clear() {
		// New lists rather than clear(), so lists handed out earlier keep their contents.
		records = new ArrayList<>();
		parts = new ArrayList<>();
		lotInsertions = new ArrayList<>();
	}
}
