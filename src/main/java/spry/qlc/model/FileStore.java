/*
 * Wraps a storage location (a File) so stores can be ordered, hashed and compared, and decides
 * whether a candidate file still needs processing. checkFileInStore checks a map from path or name
 * to a recorded size. It hands the compressed-suffix lookups to checkAltName and then inspects zip
 * contents. DataStoreFileList gets the final say, and any of these steps can reject the file.
 */
package spry.qlc.model;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import spry.filemanager.DataStoreFileList;
import spry.util.FileUtils;

public class FileStore implements Comparable<FileStore>
{

	private Long id;

	private File store;

	private static Logger logger = Logger.getLogger("spry.ui");

	public FileStore()
	{
	}

	public FileStore(File s)
	{
		this.store = s;
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public File getStore()
	{
		return store;
	}

	public void setStore(File store)
	{
		this.store = store;
	}

	/**
	 * @param alreadyHaveList map of already processed files, keyed by canonical path or file name
	 * @param f file to check
	 */
	public boolean checkFileInStore(File f, Map<String, Long> alreadyHaveList) throws IOException
	{
		// Returns true only when no rule below rejects the file; the canonical path is tried
		// first, then the bare name.
		String path = f.getCanonicalPath();
		Long existingSize = alreadyHaveList.get(path);
		if (existingSize == null)
		{
			existingSize = alreadyHaveList.get(f.getName());
		}
		// A recorded size at least as large as the file means it was already seen; a file that
		// grew (recorded 80, now 100) falls through and is checked again.
		if (existingSize != null && existingSize >= f.length())
		{
			return false;
		}
		// The .STDGZ check runs only when the .GZ check rejected nothing; for a name with neither
		// suffix, both calls test the same absolute-path-plus-.gz key.
		boolean add = checkAltName(f, alreadyHaveList, ".GZ", path);
		if (add)
		{
			add = checkAltName(f, alreadyHaveList, ".STDGZ", path);
		}
		if (add)
		{
			String altName = FileUtils.getNameWithoutZipSuffix(f);
			Long alt = alreadyHaveList.get(altName);
			if (alt != null && alt == f.length())
			{
				add = false;
			}
		}
		// A non-zip file is rejected when a .zip or .ZIP with the same base name is listed; a zip
		// goes to the entry check below even when add is already false.
		if (add && !f.getName().toUpperCase().endsWith("ZIP"))
		{
			String altName = FileUtils.getBaseName(f) + ".zip";
			if (alreadyHaveList.get(altName) != null)
			{
				add = false;
			}
			else if (alreadyHaveList.get(altName.replace(".zip", ".ZIP")) != null)
			{
				add = false;
			}
		}
		else if (f.getName().toUpperCase().endsWith("ZIP"))
		{
			ZipFile zf = new ZipFile(f);
			Enumeration<? extends ZipEntry> entries = zf.entries();
			// An empty zip leaves allFound true, so it is rejected.
			boolean allFound = true;
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				Long size = alreadyHaveList.get(entry.getName());
				if (size == null || size != entry.getSize())
				{
					allFound = false;
				}
			}
			if (allFound)
			{
				logger.fine("All zip entries have already been processed");
				add = false;
			}
			zf.close();
		}
		// This last check can reject the file whatever the earlier steps decided.
		if (DataStoreFileList.getInstance().canIgnoreFile(f))
		{
			add = false;
		}
		return add;
	}

	/**
	 * Returns false to reject. With suffix .GZ and a 100-byte a.stdf.gz, the upper-cased name
	 * matches and key a.stdf is looked up; only a recorded 100 rejects the file, and a different
	 * size is just logged. A name without the suffix is rejected when its absolute path plus .gz
	 * is a key.
	 */
	private boolean checkAltName(File f, Map<String, Long> alreadyHaveList, String suffix, String path)
	{
		// these files are never processed, we have a GZ version
		if (f.getName().toUpperCase().endsWith(suffix))
		{
			String altName = f.getName().substring(0, f.getName().length() - suffix.length());
			Long alt = alreadyHaveList.get(altName);
			if (alt != null)
			{
				if (alt == f.length())
				{
					return false;
				}
				else
				{
					logger.fine(
							"alt name " + altName + " is in list but cached length " + alt + " does not match current length " + f.length());
				}
			}
			else
			{
				logger.fine(altName + " is not in already list after shortening");
			}
		}
		else
		{
			String altName = f.getAbsolutePath() + ".gz";
			if (alreadyHaveList.containsKey(altName))
			{
				return false;
			}
		}
		return true;
	}

	public String toString()
	{
		return store.getAbsolutePath();
	}

	/**
	 * Hashing, equality and ordering use only store, so id plays no part and store must be
	 * non-null.
	 */
	public int hashCode()
	{
		return this.store.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof FileStore && ((FileStore) obj).store.equals(store);
	}

	public int compareTo(FileStore o)
	{
		return this.store.compareTo(o.store);
	}

}
