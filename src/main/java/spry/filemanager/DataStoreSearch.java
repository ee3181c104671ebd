/*
 * Opens a directory chooser at the last remembered folder and adds every chosen folder as a data
 * store, remembering the first one for next time.
 */
package spry.filemanager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import spry.ui.QuickEditApp;
import spry.ui.util.DialogUtils;

public class DataStoreSearch {
	
	
	

	public static void chooseNewStore(final DataStoreList storeList) {
		final Preferences prefs = Preferences.userNodeForPackage(QuickEditApp.class);
		final String title = "Choose a folder with STDFs to be included on the dashboard.";
		final String dirName = prefs.get("SaveDirectory", "");
		final File currentDir = dirName == null ? null : new File(dirName);
		DialogUtils.getDirectoryPreference(currentDir, title, dirs -> {
			// An empty selection leaves both the preference and the store list unchanged.
			if (dirs.length > 0) {
				prefs.put("SaveDirectory", dirs[0].getAbsolutePath());
				List<File> chosenDirs=new ArrayList<>();
				for (File d: dirs) {
					chosenDirs.add(d);
				}
				storeList.addStores(chosenDirs);
			}
		});
	}
}
