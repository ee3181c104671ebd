package spry.ui.pro.chart;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import spry.model.DataStore;

/**
 * The tests chosen for charting, per data store.
 */
public class TestSelectionManager {
	private static final TestSelectionManager instance = new TestSelectionManager();
	private final Map<DataStore, Set<Long>> selectedTests = new HashMap<>();

	public static TestSelectionManager getInstance() {
		return instance;
	}

	/**
	 * The numbers of the tests chosen in this store; changes to the set are kept.
	 */
	public synchronized Set<Long> getSelectedTests(DataStore ds) {
		return selectedTests.computeIfAbsent(ds, d -> new HashSet<>());
	}

	/**
	 * Drops what is kept for the store, once it is cleared.
	 */
	public synchronized void clearDataStore(DataStore ds) {
		selectedTests.remove(ds);
	}
}
