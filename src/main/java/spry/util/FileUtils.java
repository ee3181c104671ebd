package spry.util;

import java.io.File;

public class FileUtils {
	/**
	 * The program's folder in the user's home, created if missing.
	 */
	public static File getAppDir() {
		File dir = new File(System.getProperty("user.home"), ".quickload-central");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * The extension after the last dot, without the dot; "" when there is none.
	 */
	public static String getOriginalExtension(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		// "a.tar.gz" gives "gz"; ".profile" gives "profile".
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/**
	 * The name without its last extension.
	 */
	public static String getBaseName(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		// "a.tar.gz" gives "a.tar"; ".profile" gives "".
		return dot < 0 ? name : name.substring(0, dot);
	}

	/**
	 * The name without a .gz, .stdgz or .zip suffix (.stdgz becomes .stdf).
	 */
	public static String getNameWithoutZipSuffix(File f) {
		String name = f.getName();
		String upper = name.toUpperCase();
		// Case is ignored: "LOT1.STDGZ" gives "LOT1.stdf".
		if (upper.endsWith(".STDGZ")) {
			return name.substring(0, name.length() - 6) + ".stdf";
		}
		if (upper.endsWith(".GZ") || upper.endsWith(".ZIP")) {
			// "x.stdf.gz" gives "x.stdf"; "x.zip" gives "x".
			return getBaseName(f);
		}
		return name;
	}
}
