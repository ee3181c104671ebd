package spry.model;

import java.util.List;

/**
 * Data loaded from one or more files, with the lot insertions found in it.
 */
public abstract class DataStore {

	/**
	 * Empty when no lot insertion was found.
	 */
	public abstract List<LotInsertion> getLotInsertions();

	/**
	 * Frees what the store holds.
	 */
	public abstract void clear();
}
