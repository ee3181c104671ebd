/*
 * Pairs a file with the FileStore it belongs to; both fields start null and are set through the
 * two-argument constructor or the setters.
 */
package spry.qlc.model;

import java.io.File;

public class FileStoreFile
{

	   public FileStoreFile()
	   {
	        
	   }

	   public FileStoreFile(FileStore fs, File f)
	   {
	      this.fileStore = fs;
	      this.file = f;
	   }

	   public FileStore getFileStore()
	   {
	      return this.fileStore;
	   }

	   public void setFileStore(FileStore fileStore)
	   {
	      this.fileStore = fileStore;
	   }

	   public File getFile()
	   {
	      return this.file;
	   }

	   public void setFile(File file)
	   {
	      this.file = file;
	   }

	   private FileStore fileStore = null;

	   private File file = null;
	
}
