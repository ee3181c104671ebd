/*
 * Starts ListenServer once on a free port, writing into an incoming directory. The tests send
 * files with ConnectClient in OVERWRITE or APPEND mode and read back what arrived. They also check
 * that stopping the server with a client still connected starts no extra reader thread, and that
 * bad arguments log a usage line. Each transfer is awaited by polling the target's modification
 * time.
 */
package spry.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spry.util.RemoteProcessRunner;

class FileTransferTest {
	@TempDir
	static Path dir;
	static File incoming;
	static String port;

	@BeforeAll
	static void startServer() throws Exception {
		incoming = dir.resolve("incoming").toFile();
		// Binding port 0 lets the OS pick a free port; it is closed again so the server can take
		// it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = Integer.toString(free.getLocalPort());
		}
		ListenServer.getInstance().run(incoming, Integer.parseInt(port));
		// Gives the server time to start listening before any client connects.
		Thread.sleep(500);
	}

	@AfterAll
	static void stopServer() {
		ListenServer.getInstance().stop();
	}

	private static List<String> send(String mode, File file, File expected) throws Exception {
		long before = expected.lastModified();
		ConnectClient.main(new String[] { "localhost", port, mode, file.getAbsolutePath() });
		// Polls at most 50 × 100 ms = 5 s for the target to change. A file that does not exist yet
		// reports 0, so its creation counts as a change.
		for (int i = 0; i < 50 && expected.lastModified() == before; i++) {
			Thread.sleep(100);
		}
		// A further pause lets the write finish after the first change is seen.
		Thread.sleep(200);
		return Files.readAllLines(expected.toPath());
	}

	@Test
	void stdfArrivesAsStdftxtAndOverwriteReplacesIt() throws Exception {
		File source = dir.resolve("lot.stdf").toFile();
		File received = new File(incoming, "lot.stdftxt");
		// The empty middle line shows that blank lines arrive intact.
		Files.write(source.toPath(), List.of("one", "", "two"));
		assertEquals(List.of("one", "", "two"), send("OVERWRITE", source, received));
		Files.write(source.toPath(), List.of("three"));
		assertEquals(List.of("three"), send("OVERWRITE", source, received));
		// The temporary .stdftxttmp file used during receipt must be gone afterwards.
		assertFalse(new File(incoming, "lot.stdftxttmp").exists());
	}

	@Test
	void appendAddsToAFileThatKeepsItsName() throws Exception {
		File source = dir.resolve("notes.txt").toFile();
		File received = new File(incoming, "notes.txt");
		Files.write(source.toPath(), List.of("first"));
		assertEquals(List.of("first"), send("OVERWRITE", source, received));
		Files.write(source.toPath(), List.of("second"));
		// APPEND adds to the existing notes.txt instead of replacing it.
		assertEquals(List.of("first", "second"), send("APPEND", source, received));
	}

	@Test
	void stopStartsNoSecondReaderOnTheLastClient() throws Exception {
		// Counts live threads of the server's reader class.
		LongSupplier readers = () -> Thread.getAllStackTraces().keySet().stream().filter(ListenServer.ServerThread.class::isInstance).count();
		try (Socket client = new Socket("localhost", Integer.parseInt(port))) {
			Thread.sleep(300);
			long before = readers.getAsLong();
			ListenServer.getInstance().stop();
			Thread.sleep(300);
			// Stopping must not start another reader on the connected client, so the count stays
			// the same.
			assertEquals(before, readers.getAsLong());
		}
		// Restarts the server so later tests in the class still have one.
		startServer();
	}

	@Test
	void badArgumentsPrintTheUsage() throws Exception {
		List<String> lines = new ArrayList<>();
		Logger logger = Logger.getLogger("spry.test.usage");
		logger.addHandler(new Handler() {
			public void publish(LogRecord r) { lines.add(r.getMessage()); }
			public void flush() {}
			public void close() {}
		});
		// runRemoteProcess returns true for both runs. One run has a non-numeric port and the
		// other has no arguments, and each should log one USAGE line.
		assertTrue(RemoteProcessRunner.runRemoteProcess(ConnectClient.class.getName(), List.of("localhost", "x", "APPEND", "f"), logger));
		assertTrue(RemoteProcessRunner.runRemoteProcess(ListenServer.class.getName(), List.of(), logger));
		assertEquals(2, lines.stream().filter(l -> l.contains("USAGE")).count());
	}
}
