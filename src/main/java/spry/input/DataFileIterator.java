package spry.input;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import spry.qlc.utils.AwsS3Utils;
import spry.reader.stdf.StdfReader;
import spry.reader.stdf.StdfUser;

/**
 * Reads data files: plain STDF, gzip (.gz, .stdgz), zip archives of STDF files, and S3 paths.
 */
public class DataFileIterator {
	static Logger logger = Logger.getLogger("spry.filemanager");

	/**
	 * Hands every record of the file to the user; a zip archive's entries are read in turn.
	 *
	 * @return false when the file could not be read
	 */
	public static boolean readOneFile(DataFile f, StdfUser user) {
		File source = f.getSourceFile();
		String name = source.getName().toLowerCase();
		// A path under /s3 counts as an S3 object only when no local file exists there.
		boolean s3 = !source.exists() && source.toPath().startsWith(Paths.get("/s3"));
		StdfReader reader = new StdfReader(user);
		try (InputStream in = s3 ? AwsS3Utils.makeStreamFromStoredName(source) : new FileInputStream(source)) {
			if (name.endsWith(".zip")) {
				ZipInputStream zip = new ZipInputStream(in);
				// Every non-directory entry goes to the same reader and DataFile, so all entries
				// of one archive feed one user.
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					if (!entry.isDirectory())
						reader.readFile(zip, f);
				}
			}
			else
				reader.readFile(name.endsWith("gz") ? new GZIPInputStream(in) : in, f);
			return true;
		} catch (IOException | RuntimeException e) {
			logger.info("Could not read " + source + ": " + e);
			return false;
		}
	}
}
