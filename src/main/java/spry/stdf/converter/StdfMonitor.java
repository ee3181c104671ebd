package spry.stdf.converter;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Logger;

import spry.stdf.StdfFileFilter;

/**
 * Watches the directories registered with it and hands STDF files and subdirectories that appear
 * in them to onNew, and deleted STDF files to onDelete. The callbacks run on the thread of run(),
 * except those for entries already in a directory, which registerDir hands over on its caller's
 * thread.
 */
public class StdfMonitor {
	static Logger logger = Logger.getLogger("spry.filemanager");

	private final Predicate<Path> onNew;
	private final Consumer<Path> onDelete;
	/**
	 * Concurrent because registerDir runs on its caller's thread while run() reads this map.
	 */
	private final Map<WatchKey, Path> watched = new ConcurrentHashMap<WatchKey, Path>();
	private WatchService watcher;
	private StdfFileFilter filter = new StdfFileFilter();
	private volatile boolean running = true;

	/**
	 * @param root the store's top directory; it is watched once registered, and need not exist
	 * @param onNew gets each new file the filter accepts and each new subdirectory; its result is
	 *            not used
	 * @param onChange not used (callers pass null)
	 * @param onDelete gets each deleted file the filter accepts
	 */
	public StdfMonitor(Path root, Predicate<Path> onNew, Consumer<Path> onChange, Consumer<Path> onDelete) {
		this.onNew = onNew;
		this.onDelete = onDelete;
		try {
			watcher = FileSystems.getDefault().newWatchService();
		} catch (IOException e) {
			logger.warning("Cannot watch " + root + ": " + e);
		}
	}

	public void setFilter(StdfFileFilter filter) {
		this.filter = filter;
	}

	public boolean watchingPath(Path dir) {
		return watched.containsValue(dir);
	}

	/**
	 * Starts watching dir and hands the entries already in it to onNew.
	 */
	public void registerDir(Path dir) {
		try {
			// The directory is registered before it is listed, so a file created in between is not
			// lost. The same path may then reach onNew twice.
			watched.put(dir.register(watcher, ENTRY_CREATE, ENTRY_DELETE), dir);
			try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
				for (Path entry : entries)
					handOver(entry);
			}
		} catch (IOException e) {
			logger.warning("Cannot watch " + dir + ": " + e);
		}
	}

	private void handOver(Path entry) {
		// Directories are handed over whatever the filter says; onNew decides what to do with
		// them.
		if (Files.isDirectory(entry) || filter.accept(entry.toFile()))
			onNew.test(entry);
	}

	/**
	 * Hands over the changes in the watched directories until endLoop is called.
	 */
	public void run() {
		try {
			while (running) {
				// The timeout lets endLoop take effect within about 200 ms.
				WatchKey key = watcher.poll(200, TimeUnit.MILLISECONDS);
				if (key == null)
					continue;
				Path dir = watched.get(key);
				for (WatchEvent<?> event : key.pollEvents()) {
					// dir is null for a key no longer in the map. An OVERFLOW event has no path
					// for its context.
					if (dir == null || event.context() == null)
						continue;
					Path path = dir.resolve((Path) event.context());
					// Only create and delete are registered, so any other event with a path is a
					// delete.
					if (event.kind() == ENTRY_CREATE)
						handOver(path);
					else if (filter.accept(path.toFile()))
						onDelete.accept(path);
				}
				// reset returns false once the directory can no longer be watched, and its key is
				// dropped.
				if (!key.reset())
					watched.remove(key);
			}
			watcher.close();
		} catch (InterruptedException | IOException e) {
			logger.info("Stopped watching: " + e);
		}
	}

	public void endLoop() {
		running = false;
	}
}
