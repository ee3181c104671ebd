package spry.model;

/**
 * A test program: the MIR job name and revision. The id is the database's, null until saved.
 */
public class Program {
	/** Joins name and revision in the key the Program factory is asked for. */
	private static final String SEPARATOR = "|";

	private Long id;
	private String name;
	private String revision;

	public Program(String name, String revision) {
		this.name = name;
		this.revision = revision;
	}

	/**
	 * The factory key for a name and revision; makeFromConcatenatedValues splits it again.
	 */
	public static String makeKey(String name, String revision) {
		// A null part becomes empty, so makeKey(null, "B") is "|B", which reads back as name ""
		// and revision "B".
		return (name == null ? "" : name) + SEPARATOR + (revision == null ? "" : revision);
	}

	/**
	 * The inverse of makeKey. A value without the separator is a name with no revision.
	 */
	public static Program makeFromConcatenatedValues(String key) {
		// The split is at the last separator, so a name containing "|" survives: "a|b|3" gives
		// name "a|b" and revision "3".
		int i = key.lastIndexOf(SEPARATOR);
		if (i < 0) {
			return new Program(key, null);
		}
		return new Program(key.substring(0, i), key.substring(i + SEPARATOR.length()));
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getRevision() {
		return revision;
	}
}
