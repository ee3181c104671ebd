package spry.output;

import java.util.Map;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.google.common.collect.ImmutableMap;

import spry.util.NewOptionsManager;

/**
 * The export formats: a file chooser filter for each, and a streamer made from the class name
 * held by the format's option ("CsvOutput", "JSLOutput").
 */
public class FileExportManager {
	private static FileExportManager instance = new FileExportManager();
	/**
	 * Maps an upper-case format name to the option that holds its streamer class.
	 */
	private static Map<String, String> options = ImmutableMap.of("CSV", "CsvOutput", "JSL", "JSLOutput");

	public static FileExportManager getInstance() {
		return instance;
	}

	private FileExportManager() {
		// Each option defaults to the class name. The class an option names needs a public
		// no-argument constructor.
		NewOptionsManager.getInstance().createOption("CsvOutput", CsvOutput.class.getName(), null);
		NewOptionsManager.getInstance().createOption("JSLOutput", JSLOutput.class.getName(), null);
	}

	public FileFilter getFormat(String format) {
		// The extension is the format in lower case: "CSV" gives "csv".
		return new FileNameExtensionFilter(format + " files", format.toLowerCase());
	}

	public TableDataStreamer getOutputFormatter(String format) throws ReflectiveOperationException {
		// The format's case does not matter: "csv" and "CSV" give the same streamer.
		String className = (String) NewOptionsManager.getInstance().getOption(options.get(format.toUpperCase()));
		return (TableDataStreamer) Class.forName(className).getDeclaredConstructor().newInstance();
	}
}
