package spry.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Runs a class's main in a child JVM with this JVM's java, class path, home and preferences root.
 */
public class RemoteProcessRunner {
	/**
	 * Logs every line the child prints and returns true when it exits with status 0.
	 */
	public static boolean runRemoteProcess(String mainClass, List<String> args, Logger logger)
			throws IOException, InterruptedException {
		List<String> command = new ArrayList<>();
		// The child uses the same java installation as this JVM.
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		// The same home, so the child finds the same program folder and preferences.
		command.add("-Duser.home=" + System.getProperty("user.home"));
		String prefsRoot = System.getProperty("java.util.prefs.userRoot");
		if (prefsRoot != null) {
			command.add("-Djava.util.prefs.userRoot=" + prefsRoot);
		}
		// The endpoint is passed on only when it is set here.
		if (System.getProperty("s3.endpoint") != null) command.add("-Ds3.endpoint=" + System.getProperty("s3.endpoint"));
		command.add(mainClass);
		command.addAll(args);
		// stderr is merged into stdout, so the single read loop below drains both.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			// Output is read to its end before waitFor. If it were not, a child filling its output
			// pipe could block forever.
			while ((line = out.readLine()) != null) {
				logger.info(mainClass + ": " + line);
			}
		}
		int status = process.waitFor();
		logger.info(mainClass + " exited with " + status);
		return status == 0;
	}
}
