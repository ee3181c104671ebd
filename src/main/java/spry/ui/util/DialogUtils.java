package spry.ui.util;

import java.io.File;
import java.util.function.Consumer;

import javax.swing.JFileChooser;

public class DialogUtils {
	/**
	 * Lets the user pick one or more folders, starting in startDir, and hands them to the consumer
	 * when the dialog is approved.
	 */
	public static void getDirectoryPreference(File startDir, String title, Consumer<File[]> chosen) {
		JFileChooser chooser = new JFileChooser(startDir);
		chooser.setDialogTitle(title);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setMultiSelectionEnabled(true);
		// On cancel or close the consumer is not called.
		if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
			return;
		File[] dirs = chooser.getSelectedFiles();
		// A folder typed in, or the current one, is only the selected file.
		if (dirs.length == 0 && chooser.getSelectedFile() != null)
			dirs = new File[] { chooser.getSelectedFile() };
		// The array can be empty when nothing was selected.
		chosen.accept(dirs);
	}
}
