package spry.stdf;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts STDF file names: .stdf, .std, .std_1, each also with .gz, and .stdgz and .zip; with
 * setIncludeCsv(true) also .csv and .wat. Only the name is looked at.
 */
public class StdfFileFilter implements FileFilter {
	/**
	 * The .gz forms are listed separately because "x.stdf.gz" does not end in ".stdf".
	 */
	private static final String[] STDF = {".stdf", ".std", ".std_1", ".stdf.gz", ".std.gz", ".std_1.gz",
			".stdgz", ".zip"};
	private static final String[] CSV = {".csv", ".wat"};
	private boolean includeCsv = false;

	public void setIncludeCsv(boolean includeCsv) {
		this.includeCsv = includeCsv;
	}

	@Override
	public boolean accept(File f) {
		// The name is lower-cased first, so "LOT.STDF.GZ" matches as well.
		String name = f.getName().toLowerCase();
		for (String suffix : STDF)
			if (name.endsWith(suffix))
				return true;
		if (includeCsv)
			for (String suffix : CSV)
				if (name.endsWith(suffix))
					return true;
		return false;
	}
}
