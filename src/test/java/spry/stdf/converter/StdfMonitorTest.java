/*
 * Watches a temporary folder with StdfMonitor. The callback puts each path into a queue and
 * registers new subfolders. registerDir hands over the matching files already there at once. The
 * run loop, on its own thread, then reports new and deleted files until endLoop.
 */
package spry.stdf.converter;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StdfMonitorTest {
	@TempDir
	Path root;

	@Test
	void handsOverExistingNewAndDeletedFiles() throws Exception {
		Path a = Files.createFile(root.resolve("a.stdf"));
		Files.createFile(root.resolve("notes.txt"));
		BlockingQueue<Path> added = new LinkedBlockingQueue<>();
		BlockingQueue<Path> deleted = new LinkedBlockingQueue<>();
		// A one-element array lets the callback reach the monitor that is being built with it.
		StdfMonitor[] monitor = new StdfMonitor[1];
		// registers new subdirectories, as DataStoreList does
		monitor[0] = new StdfMonitor(root, p -> {
			added.add(p);
			if (Files.isDirectory(p))
				monitor[0].registerDir(p);
			return false;
		}, null, deleted::add);
		monitor[0].registerDir(root);
		assertTrue(monitor[0].watchingPath(root));
		// Only a.stdf is handed over; notes.txt is skipped.
		assertEquals(a, added.poll());
		assertTrue(added.isEmpty());
		new Thread(monitor[0]::run).start();
		try {
			Path sub = Files.createDirectory(root.resolve("sub"));
			Path b = Files.createFile(sub.resolve("b.std.gz"));
			// The new folder comes before the file inside it; b is seen only because the callback
			// registered sub. Each poll waits up to 10 seconds for the watcher thread.
			assertEquals(sub, added.poll(10, SECONDS));
			assertEquals(b, added.poll(10, SECONDS));
			Files.delete(a);
			assertEquals(a, deleted.poll(10, SECONDS));
		} finally {
			// The loop is stopped even when an assertion fails.
			monitor[0].endLoop();
		}
	}
}
