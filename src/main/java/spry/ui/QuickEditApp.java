package spry.ui;

/**
 * Names the Preferences node the desktop program keeps its folders in.
 */
public class QuickEditApp {
}
