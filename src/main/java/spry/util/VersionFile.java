package spry.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class VersionFile {
	/**
	 * The first line of the resource, or null when the loader has no such resource.
	 */
	public static String getVersionFromLoader(ClassLoader loader, String resourcePath) {
		// ClassLoader resource names take no leading slash, so one given in Class style is
		// stripped.
		String name = resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath;
		try (InputStream in = loader.getResourceAsStream(name)) {
			if (in == null) {
				return null;
			}
			// Decodes with the platform default charset; an empty resource also gives null.
			return new BufferedReader(new InputStreamReader(in)).readLine();
		} catch (IOException io) {
			return null;
		}
	}
}
