/*
 * Receives text files over TCP and writes them into an output directory. main checks the directory
 * and port arguments, then run starts a background accept loop on the singleton instance. Each
 * accepted connection gets a ServerThread that reads lines split on a fixed delimiter: a header
 * line opens a writer for a file id, a plain line appends text to that id's file, and an END line
 * closes the file and gives it its final name. stop closes the listening socket and records it in
 * a shared set, which both the accept loop and the connection threads check. The static byte
 * helpers split and convert raw byte arrays apart from the socket path.
 */
package spry.server;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import spry.util.FileUtils;
import spry.util.Pair;

public class ListenServer {
	private static ListenServer instance=null;
	static Logger logger = Logger.getLogger("spry.ui");
	public static void main(String[] args) 
	{
		// With too few arguments, printUsage exits the program, so the code below can rely on
		// args[0] and args[1] existing.
		if (args.length < 2)
		{
			System.out.println("\nInvalid input parameters specified.");
			printUsage();
		}
		try {
			// The port is parsed here only to reject non-numbers and values of zero or below; it
			// is parsed again for the actual run.
			int port = Integer.parseInt(args[1]);
			if (port <=0 )
			{
				System.out.println("\nInvalid port number.");
				printUsage();
			}

		}
		catch (NumberFormatException e)
		{
			System.out.println("\nInvalid port number.");
			printUsage();
		}
		try {
			// run returns as soon as it has started the accept thread, so main finishes while the
			// server keeps listening on that thread.
			ListenServer.getInstance().run(new File(args[0]),Integer.parseInt(args[1]));

		}
		catch (NumberFormatException nfe)
		{
			System.err.println("Invalid port value " + args[1]);
		}
	}
	/**
	 * Synchronized so that concurrent first calls still create just one instance, whose outputPath
	 * and clientName every connection shares.
	 */
	public synchronized static ListenServer getInstance() {
	    if ( instance == null ) {
	        instance = new ListenServer();
	    } 
	    return instance;
	}
	private ListenServer()
	{

	}
	/**
	 * Set by the accept thread before the listen socket opens, and read by each ServerThread in
	 * openFile to resolve upload names.
	 */
	public String outputPath = "";
	/**
	 * Overwritten at each accept; each ServerThread copies the value it had when it was built, so
	 * a later connection does not change an earlier thread's log prefix.
	 */
	public String clientName = "";
	private ServerSocket currentSocket = null;
	/**
	 * Static and concurrent because stop, the accept loop and the connection threads reach it from
	 * different threads; sockets are never removed from it.
	 */
	private static Set<ServerSocket> stoppedServerSockets = Sets.newConcurrentHashSet(); 
	public synchronized void stop()
	{
		if (currentSocket != null)
		{		
			// The socket is recorded before it is closed, so when the blocked accept fails with an
			// IOException, the loop condition already sees it as stopped and exits instead of
			// retrying.
			stoppedServerSockets.add(currentSocket);
			try {
				currentSocket.close();
			} catch (IOException e) {}
			currentSocket = null;
		}
	}
	public synchronized void run(File directory,int port)
	{
		// Setup and the accept loop run on a new thread, so this synchronized method returns
		// without waiting for clients; currentSocket is only set later, from that thread.
		new Thread( () -> {
			if (!directory.exists())
			{
				try 
				{
					directory.mkdir();
				}
				catch (Exception e)
				{
					logger.warning("Error creating output directory. Please create it manually and make sure the program has write permission to the directory and try again.");
				}
			}
			outputPath = directory.getAbsolutePath();
			if (outputPath.substring(outputPath.length()-1) == "\\" || 
				outputPath.substring(outputPath.length()-1) == "/")
			{
				outputPath = outputPath.substring(0,outputPath.length()-1);
			}
			ServerSocket serverSocket = null;
			Socket socket = null;
			try {
				serverSocket= new ServerSocket(port);
				currentSocket = serverSocket;
				logger.info("\n[*] SERVER LISTENING ON PORT: " + port + " <Press CTRL+C to exit>");
	
			} catch (IOException e) {
				logger.warning("Error creating listen socket.");
			}
			// Ends when socket creation failed or when stop has put this socket in the stopped
			// set; any other accept error is logged and the loop tries again.
			while ((serverSocket != null) && (!stoppedServerSockets.contains(serverSocket)))
			{
				try {
					socket = serverSocket.accept();
					clientName = "[" + socket.getInetAddress().getHostName() + "] ";
					logger.info("> Incoming connection accepted from: " + clientName);
				} 
				catch (IOException e) 
				{
					logger.warning("I/O error: " + e.getMessage());
					e.printStackTrace();
					continue;
				}
		
				//new instance of a client thread with the new client's connection
			
		        new ServerThread(socket,clientName,serverSocket,this).start(); 
			}
			try {
				if (serverSocket != null)
				{
					serverSocket.close();
				}
			} catch (IOException io) {
				io.printStackTrace();
			}

		}
		).start();
	}
	public static class ServerThread extends Thread{
	
	    protected Socket socket;
	    protected ServerSocket creator;
	    protected ListenServer server;
	    protected String clientName;
	    
	    /**
	     * Open writers keyed by the file id from the header line, each paired with the file being
	     * written.
	     */
	    Map<String,Pair<File,BufferedWriter>>  fileStreams = Maps.newTreeMap();
	
	    /*
	     * clientSocket is the accepted socket connection
	     * creator is the server socket that accepted it
	     */
	    private final static String delimiter = "004528RS#RS974544";
	    public ServerThread(Socket clientSocket, String clientName, ServerSocket creator,ListenServer server) {
	        this.socket = clientSocket;
	        this.creator = creator;
	        this.server = server;
	        this.clientName = clientName;
	    }
	    
	    /**
	     * Handles a header line: parts[0] is the file name, parts[1] the id that later lines use,
	     * and parts[2] the write mode.
	     */
	    private void openFile(String[] parts) throws IOException
	    {
	    	String decodedName = parts[0];
	    	String writeMode = parts[2];
			ListenServer.logger.info("Command is " + writeMode);
			String ext = FileUtils.getOriginalExtension(new File(decodedName));
			String name = decodedName;
			// For these extensions the last ext.length() characters of the name are replaced by
			// stdftxttmp while data arrives; closeFile turns that into stdftxt after END.
			if (ext.toUpperCase().equals("STDF") ||
				ext.toUpperCase().equals("STD") ||
				ext.toUpperCase().equals("STD_1")
				)
			{
				ListenServer.logger.info("Change extension to stdftxttmp");
				name = decodedName.substring(0, decodedName.length() - ext.length()) + "stdftxttmp";
			}
		    File f = new File(server.outputPath,name); 
		    File baseDir = new File(server.outputPath).getCanonicalFile();
		    // Canonical paths resolve .. segments and links, so a name that lands outside the
		    // output directory is refused before any file is deleted or created; run catches this
		    // and logs it.
		    if (!f.getCanonicalFile().toPath().startsWith(baseDir.toPath()))
		    {
		    	throw new IOException("File name resolves outside the output directory: " + name);
		    }
		    ListenServer.logger.info("File upload is " + f.getAbsolutePath());
		    boolean append = false;
            String fileIdStr = parts[1];
			
			if (writeMode.equals("OVERWRITE")) // OVERWRITE
			{	
				// try to delete the file if it exists.
				if (Files.exists(f.toPath()))
				{
					try 
					{
						// A failed delete is only logged; the FileWriter below opens without
						// append, so it still truncates the file if it can open it.
						Files.delete(f.toPath());
					}
					catch (Exception e)
					{
						e.printStackTrace();
						ListenServer.logger.warning(clientName + "Unable to overwrite the file already exists in the output directory with the same name. Please try again or consider using the APPEND option to append to the file.");
						
					}
				}
				ListenServer.logger.info(clientName + "Writing data to file: " + name);
				ListenServer.logger.info(clientName + name + ": Write operation successful!");
				
			}
			else if (writeMode.equals("APPEND")) // APPEND
			{
				if (Files.exists(f.toPath()))
				{
					ListenServer.logger.info(clientName + "Appending data to file: " + f.getAbsolutePath());		
				}
				else
				{
					ListenServer.logger.info(clientName + "Writing data to file: " + f.getAbsolutePath());
				}
				append = true;
			}
			else
			{
				ListenServer.logger.warning("Unknown server command " + writeMode);
			}
            // Opening the writer creates or truncates the file; with append true, the existing
            // content is kept and new lines go after it.
            BufferedWriter writer = new BufferedWriter(new FileWriter(f, append));
            Pair<File,BufferedWriter> existing = fileStreams.get(fileIdStr);
            // A repeated id closes the earlier writer and replaces it; the earlier file keeps what
            // was written but is no longer reachable for a later END.
            if (existing != null)
            {
            	logger.warning("Existing stream found for " + f.getAbsolutePath());
            	existing.second.close();
            }
            fileStreams.put(fileIdStr, new Pair<File,BufferedWriter>(f,writer));
	    }
	
	    @Override
		public void run() 
	    {
	        BufferedReader in=null;
	        OutputStream out=null;
	
	        if (socket == null){System.out.println("Null socket");return;}
	        try 
	        {
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				out = socket.getOutputStream();
	        } 
	        catch (IOException e) 
	        {
	        	ListenServer.logger.warning(clientName + "I/O ERROR: " + e.getMessage());
	            e.printStackTrace();
	            return;
	        }

	        try 
	        {
	        	ListenServer.logger.info(clientName + "Receiving data from: " + socket.getInetAddress().getHostName());
	        	String nextLine;
	            while ((nextLine = in.readLine()) != null) 
	            {
	            	// -1 keeps the empty text of an empty line; a header, ending with the delimiter, has four parts
	            	String[] parts = nextLine.split(delimiter, -1);
	            	// Three or more parts make a header; exactly two are either an END marker or a
	            	// data line for a file id; a line without the delimiter gives one part and is
	            	// dropped.
	            	if (parts.length >= 3)
	            	{
	            		if (parts[2].equals("APPEND") || parts[2].equals("OVERWRITE") )
                        {
                            try
                            {
                                openFile(parts);
                            }
                            catch (IOException io)
                            {
                                io.printStackTrace();
                                logger.warning("Error starting to write " + parts[0]);
                            }
                        }
                        else
                        {
                            logger.warning("Unexpected three part message with no command");
                        }
	            	}
	            	else if (parts.length == 2)
                    {
                        // A data line whose text is exactly END is therefore taken as a close and
                        // is not written.
                        if (parts[1].equals("END"))
                        {

                            closeFile(parts[0]);
                        }
                        else
                        {
                            writeLine(parts);
                        }
                    }
	            }
				ListenServer.logger.info("Finished writing " + lineCount + " lines.");
	            // The reply is sent only once readLine reaches end of stream; it is a code
	            // followed by a message, with no separator or newline between them.
	            out.write("0200".getBytes());
	            out.write("200: Write operation successful.".getBytes());
	            //close the socket/stream
	            in.close();
	            out.close();
	
	            //close the client socket too if its server socket has been stopped
	            if (ListenServer.stoppedServerSockets.contains(creator))
	            {
	            	socket.close();
	            }
	        } 
	        catch (Exception e) 	
	        {
	        	ListenServer.logger.warning(clientName + "I/O error: " + e.getMessage());
	            e.printStackTrace();

	            try 
	            {
	                // Sends the 400 reply if the connection still accepts data; files that were
	                // already closed by END stay in place.
	                out.write("400: Write operation failed.".getBytes());
	                out.flush();
	            } 
	            catch(Exception eos) { /*connection to client no longer exists*/ }
	        }
	        finally
	        {
	            // files whose END never came keep their data, under the name they were opened with
	            for (Pair<File, BufferedWriter> entry : fileStreams.values())
	            {
	                try { entry.second.close(); } catch (IOException io) { io.printStackTrace(); }
	            }
	            try { socket.close(); } catch (IOException io) { io.printStackTrace(); }
	        }
	    }
        /**
         * Counts data lines across all files of this connection rather than per file, so both the
         * progress log every 1000 lines and the final total mix files.
         */
        int lineCount = 0;
        private void writeLine(String[] parts)
        {
            try {
                Pair<File, BufferedWriter> entry = fileStreams.get(parts[0]);
                if (entry == null) {
                    logger.warning("Could not find entry for " + parts[0] + " to write");
                    return;
                }
                // readLine stripped the original line ending, so each line is ended again with the
                // platform line separator.
                entry.second.write(parts[1]);
                entry.second.newLine();
                lineCount++;
                if (lineCount % 1000 == 0) {
                    logger.info("Wrote line " + lineCount + " to " + parts[0]);
                }
            }
            catch (IOException io)
            {
                io.printStackTrace();
                ListenServer.logger.warning("Error writing line " + parts[1] + " to " + parts[0]);
            }
        }

        private void closeFile(String fileName)
        {
            try {
                Pair<File, BufferedWriter> entry = fileStreams.get(fileName);
                if (entry == null) {
                    logger.warning("Could not find entry for " + fileName + " to close");
                    return;
                } else {
                    entry.second.close();
                    // replaceAll replaces every occurrence of stdftxttmp in the name; a name
                    // without it gives the same file, and moving a file onto itself leaves it
                    // unchanged.
                    File finalFile = new File(entry.first.getParentFile(), entry.first.getName().replaceAll("stdftxttmp", "stdftxt"));
                    // The delete only runs when the name changed, so a stdftxt file left by an
                    // earlier upload is removed before the move.
                    if (!finalFile.equals(entry.first) && finalFile.exists()) {
                        logger.info("Delete existing " + finalFile.getAbsolutePath());
                        finalFile.delete();
                    }
                    logger.info("Moved " + entry.first.getAbsolutePath() + " to " + finalFile.getAbsolutePath());
                    Files.move(entry.first.toPath(), finalFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            catch (IOException io)
            {
                io.printStackTrace();
                ListenServer.logger.warning("Error closing " + fileName);

            }

	    }
	}
	//given a byte array pattern, this method checks given a position if the subsequent bytes match the pattern.
	public static boolean isMatch(byte[] pattern, byte[] input, int pos) {
	    // Returns false when the pattern would run past the end of input, so callers can test
	    // every position without going out of bounds.
	    if (pos + pattern.length > input.length) {
	        return false;
	    }
	    for(int i=0; i< pattern.length; i++) {
	      if(pattern[i] != input[pos+i]) {
	            return false;
	        }
	    }
	    return true;
	}
	//given an input array and pattern array, this function will return a list containing sub-arrays from
	//the main input array where delimeters marked by given pattern were found.
	public static List<byte[]> split(byte[] pattern, byte[] input) {
	    // Example: pattern "ab" and input "xabyab" give "x", "y" and an empty array; a match at i
	    // adds the block before it and moves blockStart past the delimiter.
	    List<byte[]> l = new LinkedList<byte[]>();
	    int blockStart = 0;
	    for(int i=0; i<input.length; i++) {
	        if(isMatch(pattern,input,i)) {
	            l.add(Arrays.copyOfRange(input, blockStart, i));
	            blockStart = i+pattern.length;
	            // Setting i to the byte before blockStart lets the loop's i++ resume right after
	            // the delimiter, so overlapping matches are not found.
	            i = blockStart - 1;
	        }
	    }
	    // The last block is always added, so input with no match yields one element holding all of
	    // it, and a trailing delimiter yields a final empty array.
	    l.add(Arrays.copyOfRange(input, blockStart, input.length));
	    return l;
	}
	//the inverse function of .getBytes(). This takes a byte array and returns a String equivalent
	public static String byteArrayToString(byte[] data){
		StringBuilder sb = new StringBuilder(data.length);
		for(int i=0;i<data.length;i++){
			// Only bytes 0 to 127 are accepted, each mapped to the char of the same value; any
			// negative byte throws.
			if(data[i]<0) {throw new IllegalArgumentException();}
			sb.append((char)data[i]);
		}
		return sb.toString();
	}
	
	public static void printUsage()
	{
		System.out.println("USAGE: java ListenServer <Output Directory> <Server port>");
		// Exits with status 0 even on bad input, so main never continues past a usage message.
		System.exit(0);
	}
}
