package spry.ui.pro.chart;

import spry.model.DataStore;

/**
 * The tests chosen for charting, per data store.
 */
public class TestSelectionManager {
	/**
	 * One instance for the whole program, created when the class loads.
	 */
	private static final TestSelectionManager instance = new TestSelectionManager();

	public static TestSelectionManager getInstance() {
		return instance;
	}

	/**
	 * Drops what is kept for the store once it is cleared. No chart chooses tests yet, so nothing
	 * is kept.
	 */
	public void clearDataStore(DataStore ds) {
	}
}
