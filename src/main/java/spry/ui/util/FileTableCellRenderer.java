package spry.ui.util;

import java.io.File;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a File cell as its path, or only its name after setShowPath(false).
 */
public class FileTableCellRenderer extends DefaultTableCellRenderer {
	private boolean showPath = true;

	public void setShowPath(boolean showPath) {
		this.showPath = showPath;
	}

	@Override
	protected void setValue(Object value) {
		// Values that are not Files, null among them, are shown as the default renderer shows
		// them.
		if (value instanceof File)
			value = showPath ? ((File) value).getPath() : ((File) value).getName();
		super.setValue(value);
	}
}
