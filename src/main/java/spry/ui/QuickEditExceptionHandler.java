package spry.ui;

import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Logs an unexpected exception and, when there is a screen, shows it to the user.
 */
public class QuickEditExceptionHandler {
	private static QuickEditExceptionHandler instance = new QuickEditExceptionHandler();
	private Logger logger = Logger.getLogger("spry.ui");

	public static QuickEditExceptionHandler getInstance() {
		return instance;
	}

	public void handleException(Throwable t) {
		// The stack trace goes to the log; the dialog shows only the message.
		logger.log(Level.SEVERE, t.toString(), t);
		// Without this check, showing a dialog in a headless JVM would throw.
		if (!GraphicsEnvironment.isHeadless())
			JOptionPane.showMessageDialog(null, t.toString(), "Error", JOptionPane.ERROR_MESSAGE);
	}
}
