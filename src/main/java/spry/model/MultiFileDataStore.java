/*
 * Combines stores by delegation: lot insertions are gathered member by member in the order added,
 * and clear empties each member, then drops them all.
 */
package spry.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Several data stores taken together.
 */
public class MultiFileDataStore extends DataStore {
	private List<DataStore> dataStores = new ArrayList<>();

	public void addDataStore(DataStore ds) {
		dataStores.add(ds);
	}

	public List<DataStore> getDataStores() {
		return dataStores;
	}

	@Override
	public List<LotInsertion> getLotInsertions() {
		// A new list on each call, so adding to it changes no member.
		List<LotInsertion> all = new ArrayList<>();
		for (DataStore ds : dataStores) {
			all.addAll(ds.getLotInsertions());
		}
		return all;
	}

	@Override
	public void clear() {
		for (DataStore ds : dataStores) {
			ds.clear();
		}
		dataStores = new ArrayList<>();
	}
}
