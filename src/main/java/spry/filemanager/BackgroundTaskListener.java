package spry.filemanager;

/**
 * Told by the background processor when a batch of queued work, or a report run, has finished.
 */
interface BackgroundTaskListener {
	/**
	 * Implementations that touch Swing should move onto the event thread, as the main window's
	 * listener does.
	 */
	void notifyUpdatesAreFinished();
}
