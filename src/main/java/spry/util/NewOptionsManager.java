package spry.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Named options kept in java.util.prefs, so a value survives a restart and the scan child
 * processes see what the desktop program set. Boolean values are stored as "true"/"false".
 */
public class NewOptionsManager {
	private static NewOptionsManager instance = new NewOptionsManager();
	/**
	 * A user-level node, shared by every JVM of this user that uses the same preferences root.
	 */
	private Preferences prefs = Preferences.userNodeForPackage(NewOptionsManager.class);
	private List<BiConsumer<String, Object>> listeners = new CopyOnWriteArrayList<>();
	private Logger logger = Logger.getLogger("spry.ui");

	public static NewOptionsManager getInstance() {
		return instance;
	}

	/**
	 * Stores the default only when the option has no value yet. The group is not stored.
	 */
	public void createOption(String name, Object defaultValue, String group) {
		if (prefs.get(name, null) == null) {
			// A null default is stored as the text "null".
			prefs.put(name, String.valueOf(defaultValue));
			// The value is flushed at once so child processes started afterwards read it.
			flush();
		}
	}

	/**
	 * A Boolean for "true"/"false", the stored text otherwise, null for an option never created.
	 */
	public Object getOption(String name) {
		String value = prefs.get(name, null);
		// Any option whose text is exactly "true" or "false" reads as a Boolean; "TRUE" stays a
		// String.
		if ("true".equals(value) || "false".equals(value)) {
			return Boolean.valueOf(value);
		}
		return value;
	}

	/**
	 * The names of the options that hold true or false.
	 */
	public List<String> getBooleanOptions() {
		List<String> names = new ArrayList<>();
		try {
			for (String name : prefs.keys()) {
				if (getOption(name) instanceof Boolean) {
					names.add(name);
				}
			}
		} catch (BackingStoreException bse) {
			logger.warning(bse.toString());
		}
		return names;
	}

	public boolean optionIsTrue(String name) {
		// An option that was never created, or is not a Boolean, counts as false.
		return Boolean.TRUE.equals(getOption(name));
	}

	public void setOption(String name, Object value) {
		prefs.put(name, String.valueOf(value));
		flush();
		// Listeners run on the caller's thread after the value is stored, and receive the value as
		// passed, not the stored text.
		listeners.forEach(l -> l.accept(name, value));
	}

	public void addListener(BiConsumer<String, Object> listener) {
		listeners.add(listener);
	}

	private void flush() {
		try {
			prefs.flush();
		} catch (BackingStoreException bse) {
			logger.warning(bse.toString());
		}
	}
}
