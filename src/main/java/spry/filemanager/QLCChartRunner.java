/*
 * Runs chart reports in a separate JVM. main is that process's entry: it checks the license,
 * registers a chart option, hands the arguments to ChartRunner and closes the database
 * connections. makeInSubProcess writes the input file paths to a temporary list and launches this
 * class's main with -report and -inputfiles. startOnNewThread calls makeInSubProcess from a new
 * thread.
 */
package spry.filemanager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import spry.input.DataFile;
import spry.output.DatabaseConnectionManager;
import spry.stdf.converter.ChartRunner;
import spry.util.NewOptionsManager;
import spry.util.RemoteProcessRunner;

public class QLCChartRunner {
	public static void main(String[] args) {
		// Exit code 2 means the license check failed, and 4 means any other failure during
		// processing.
		if( !StdfFileManager.verifyLicense()) System.exit(2);
		try {
			NewOptionsManager.getInstance().createOption("Include Goal Cpk in TestStatsTable When Set",false,"Charts");
			ChartRunner.processCommandLine(args, -247);
			DatabaseConnectionManager.getInstance().close();
		} catch(Throwable t) {
			t.printStackTrace();
			System.exit(4);
		}
	}

	public static  boolean makeInSubProcess(List<DataFile> files, String reportName)  throws IOException, InterruptedException {
		List<String> args = new ArrayList<>();
		args.add("-report");
		args.add(reportName);
		args.add("-inputfiles");
		// Holds one absolute source path per line, which the child process reads through
		// -inputfiles.
		File temp = File.createTempFile("inputfiles", ".txt");
		args.add(temp.getAbsolutePath());
		Logger logger = Logger.getLogger("spry.ui");
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(temp))) {
			for(DataFile file: files) {
				bw.write(file.getSourceFile().getAbsolutePath());
				bw.newLine();
			}
		} catch(IOException io) {
			io.printStackTrace();
			logger.warning(io.toString());
			temp.delete();
			return false;
		}
		
		// Runs this class's main in a separate process and returns its success flag; the input
		// list is deleted once the process has ended.
		try {
			return RemoteProcessRunner.runRemoteProcess(QLCChartRunner.class.getName(), args, logger);
		} finally {
			temp.delete();
		}

	}


	public static void startOnNewThread(final String reportName, final List<DataFile> files) {
		Thread t = new Thread(() -> {
			// The empty check and its message run on the new thread, not the caller's.
			if( files.size() == 0) {
				JOptionPane.showMessageDialog(null, "Select some files before running a report");
				return;
			}
			try {
				makeInSubProcess(files, reportName);
			} catch(Throwable e) {
				Logger logger = Logger.getLogger("spry.filemanager");
				logger.warning(e.toString()+" in makeChart");
				e.printStackTrace();
			}
		});
		t.start();
	}

}
