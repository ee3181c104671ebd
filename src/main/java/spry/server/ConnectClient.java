package spry.server;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Files;

public class ConnectClient {

	/**
	 * Main method used to pass arguments from command line and initiate the file transfer.
	 * 
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {

		// printUsage exits the process, so each failed check stops here and no later argument is
		// touched.
		if (args.length < 4) {
			System.out.println("\nInvalid input parameters specified.");
			printUsage();
		}

		// Check for valid port number
		try {
			if (Integer.parseInt(args[1]) <= 0) {
				System.out.println("\nInvalid port number.");
				printUsage();
			}
		} catch (NumberFormatException e) {
			System.out.println("\nInvalid port number.");
			printUsage();
		}
		// Check for valid write mode
		if (!args[2].trim().equals("APPEND") && !args[2].trim().equals("OVERWRITE")) {
			System.out.println("\nInvalid write mode. Please select from APPEND or OVERWRITE.");
			printUsage();
		}

		// Check for valid input file
		File transferFile = new File(args[3]);
		if (!transferFile.exists()) {
			System.out.println("File does not exist.");
			printUsage();
		}

		InetAddress address = null;
		try {
			address = InetAddress.getByName(args[0]);
		} catch (UnknownHostException ex) {
			System.out.println("Error resolving host address.");
			System.exit(0);
		}

		// Create socket connection instance to specified address and port.
		Socket socket = null;
		try {
			// If this fails, socket stays null and sendFile then fails on it, which is reported as a
			// socket I/O error.
			socket = new Socket(address, Integer.parseInt(args[1]));

		} catch (Exception ex) {
			System.out.print("Error creating socket connection. Please make sure you've entered a "
					+ "valid server address and port number.");
		}

		System.out.println("\nCLIENT ADDRESS: " + address);
		System.out.println("Transferring data....");

		try {
			sendFile(socket, args[2], args[3]);
		} catch (Throwable e) {
			System.out.println("Socket I/O error.");
			e.printStackTrace();
			return;
		} finally {
			if (socket != null) {
				socket.close();
			}
			System.out.println("Connection Closed.");
		}

	}

	/**
	 * Sends file to server end of socket connection.
	 * 
	 * @param conn
	 * @param writeMode
	 * @param fileName
	 */
	public static void sendFile(Socket conn, String writeMode, String fileName) {
		File myFile = new File(fileName);
		if (!myFile.exists()) {
			System.out.println("File does not exist! Please try again with a valid file name.");
			System.exit(0);
		}

		System.out.println("FILE NAME: " + myFile.getAbsolutePath());
		System.out.println("FILE SIZE: " + myFile.length());
		
		if (myFile.exists()) {
			try {

				// The data stream id.
				String fileId = "00111";
				// The writer uses the platform default charset.
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
				// The response stream is opened but never read.
				BufferedInputStream response = new BufferedInputStream(conn.getInputStream());
	
				// Name of the output file.
				String fileNameOnly = myFile.getName();
	
				// The delimiter for the headers.
				String delimiter = "004528RS#RS974544";
	
				// Write header information
	
				writer.write(fileNameOnly);
				// The header line is name, id and mode, each followed by the delimiter, so the
				// line ends with a delimiter.
				writer.write(delimiter);
				writer.write(fileId);
				writer.write(delimiter);
				writer.write(writeMode);
				writer.write(delimiter);
				writer.newLine();
	
				// Read file line by line and write to socket connection.
				Files.readAllLines(myFile.toPath()).forEach(line -> {
					try {
						writer.write(fileId);
						writer.write(delimiter);
						writer.write(line);
						// readAllLines strips line terminators, so this test is always true and
						// every line gets a newline.
						if (!line.endsWith("\n")){
					         writer.newLine();
						}
					} catch (IOException e) {
						// A failed write is only printed, and the remaining lines are still
						// attempted.
						e.printStackTrace();
					}
				});
				// The END marker carries the same id and delimiter prefix as a data line, so the
				// receiver can detect the end of the stream.
				writer.write(fileId);
				writer.write(delimiter);
				writer.write("END");
				writer.newLine();
				writer.flush();
				// Closing the writer also closes the socket's output stream.
				writer.close(); // Close the client writer
			} catch (IOException io) {
				// handed to the caller, which reports the failed transfer
				throw new UncheckedIOException(io);
			} catch (Throwable e) {
				System.out.println("Error uploading data. Please make sure the server is listening on the "
						+ "specified port.");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns a new array with a's bytes followed by b's, so lengths 3 and 2 give 5.
	 */
	public static byte[] arrayConcat(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/**
	 * Prints correct program usage to console.
	 */
	public static void printUsage() {
		System.out.println("USAGE: java ConnectClient <Server Address> <Server port> <Write mode> <File name>");
		System.exit(0);
	}
}
