package spry.input;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * A data file: the file on disk (or an S3 path /s3/REGION/BUCKET/KEY) and the name of the STDF it
 * holds.
 */
public class DataFile implements Comparable<DataFile> {
	/**
	 * Equality, hash and order all use the source path and the STDF name as text, so the same path
	 * with a different STDF name is a different file.
	 */
	private final File sourceFile;
	private final String stdfFile;

	/**
	 * The STDF name is the file's canonical path.
	 */
	public DataFile(File sourceFile) {
		// The canonical form resolves ".." and links, so two spellings of one file get the same
		// STDF name.
		this(sourceFile, canonicalPath(sourceFile));
	}

	public DataFile(File sourceFile, String stdfFile) {
		this.sourceFile = sourceFile;
		this.stdfFile = stdfFile;
	}

	/**
	 * The canonical path, or the absolute path when it cannot be resolved.
	 */
	public static String canonicalPath(File f) {
		try {
			return f.getCanonicalPath();
		} catch (IOException e) {
			// Falling back keeps construction from failing when the path cannot be resolved.
			return f.getAbsolutePath();
		}
	}

	public File getSourceFile() {
		return sourceFile;
	}

	public String getStdfFile() {
		return stdfFile;
	}

	public String getName() {
		return sourceFile.getName();
	}

	/**
	 * DDL of the table that records which files of a data store were read.
	 */
	public static String getTableCreate() {
		return "create table if not exists datastorefile (datastore varchar, datastorefile varchar, "
				+ "read_success int, test_result_table varchar, primary key(datastore,datastorefile))";
	}

	@Override
	public int compareTo(DataFile o) {
		int c = sourceFile.getPath().compareTo(o.sourceFile.getPath());
		// String.valueOf turns a null STDF name into "null", and hashCode does the same, so the
		// two stay consistent with equals.
		return c != 0 ? c : String.valueOf(stdfFile).compareTo(String.valueOf(o.stdfFile));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DataFile && compareTo((DataFile) o) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(sourceFile.getPath(), String.valueOf(stdfFile));
	}

	@Override
	public String toString() {
		return sourceFile.getPath();
	}
}
