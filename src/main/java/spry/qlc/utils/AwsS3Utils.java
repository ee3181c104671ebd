/*
 * Links S3 objects to the local File model by naming each object with a pseudo path
 * /s3/region/bucket/key. The make methods build that path, and other methods take it apart to
 * reconnect and stream or size the object. connect builds a client on every call from the default
 * credentials profile. listFiles picks keys that look like STDF data, and getFile opens an
 * object's content stream. main lists a bucket and reads the first match through StdfReader,
 * unzipping it when the key ends in gz.
 */
package spry.qlc.utils;

import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import spry.input.DataFile;
import spry.reader.stdf.StdfReader;
import spry.util.Pair;
import spry.util.StringUtils;

public class AwsS3Utils
{
	static Logger logger = Logger.getLogger("spry.ui");

	/**
	 * Makes one listObjects call and keeps keys whose lower-cased form contains .std, so a.STDF
	 * and x/b.std.gz both pass. Failures are logged, and the list built so far is returned,
	 * possibly empty. An IllegalArgumentException also logs hints about a missing
	 * ~/.aws/credentials file or one saved as credentials.txt.
	 */
	public static List<Pair<String, String>> listFiles(AmazonS3 s3, String bucketName)
	{
		List<Pair<String, String>> files = Lists.newArrayList();
		try
		{
			ObjectListing objectListing = s3.listObjects(new ListObjectsRequest().withBucketName(bucketName));
			for (S3ObjectSummary obj: objectListing.getObjectSummaries())
			{
				if (obj.getKey().toLowerCase().contains(".std"))
				{
					files.add(new Pair<>(bucketName, obj.getKey()));
				}
			}

		}
		catch (IllegalArgumentException iae)
		{
			logger.warning(StringUtils.getStackTraceString(iae));
			String userHome = System.getProperty("user.home");
			logger.info("user home is " + userHome);
			File awsDir = new File(userHome, ".aws");
			if (!awsDir.exists())
			{
				logger.info("Expected .aws dir " + awsDir.getAbsolutePath() + " does not exist");
			}
			else
			{
				File credFile = new File(awsDir, "credentials");
				if (!credFile.exists())
				{
					logger.info("Expected credentials file " + credFile.getAbsolutePath() + " does not exist");
					File txtMistake = new File(awsDir, "credentials.txt");
					if (txtMistake.exists())
					{
						logger.info("File " + txtMistake.getAbsolutePath() + " may need to be renamed to " + credFile.getAbsolutePath());
					}

				}
			}
		}
		catch (Exception s3e)
		{
			logger.warning(StringUtils.getStackTraceString(s3e));
		}
		return files;
	}

	/**
	 * The pair holds the bucket first and the key second.
	 */
	public static InputStream getFile(AmazonS3 s3, Pair<String, String> objectKey)
	{
		return getFile(s3, objectKey.first, objectKey.second);
	}

	/**
	 * The returned stream stays open, and the caller must close it.
	 */
	public static InputStream getFile(AmazonS3 s3, String bucket, String objectName)
	{
		S3Object fullObject = s3.getObject(new GetObjectRequest(bucket, objectName));
		return fullObject.getObjectContent();
	}

	/**
	 * Builds a new client on each call, with credentials from the default profile file.
	 */
	public static AmazonS3 connect(String region)
	{
		AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard().withCredentials(new ProfileCredentialsProvider());
		// -Ds3.endpoint=http://127.0.0.1:4569 points the client at a local S3 stand-in (see stubs/).
		String endpoint = System.getProperty("s3.endpoint");
		if (endpoint != null)
		{
			// Path-style access puts the bucket in the URL path instead of the host name.
			builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region)).withPathStyleAccessEnabled(true);
		}
		else
		{
			builder.withRegion(region);
		}
		return builder.build();
	}

	/**
	 * Expects the bucket pseudo path /s3/region/bucket, so the parent directory's name is the
	 * region; each matching key becomes a child of bucketFile.
	 */
	public static List<File> getFilesInBucket(File bucketFile)
	{
		String bucket = bucketFile.getName();
		String region = bucketFile.getParentFile().getName();
		List<Pair<String, String>> bucketFiles = listFiles(connect(region), bucket);
		return bucketFiles.stream().map(bfp -> new File(bucketFile, bfp.second)).collect(Collectors.toList());

	}

	/**
	 * For region r, bucket b and key x/y.stdf this yields /s3/r/b/x/y.stdf.
	 */
	public static File makeFileFromBucketAndFileName(String bucketName, String region, String fileName)
	{
		File regionFile = new File("/s3",region);
		File bucketFile = new File(regionFile,bucketName);
		return new File(bucketFile,fileName);                                                                                                   
	}

	public static File makeFileRepresentingBucket(String bucketName, String region)
	{
		File regionFile = new File("/s3", region);
		return new File(regionFile, bucketName);
	}

	/**
	 * Path iteration skips the root, so /s3/r/b/x/y.stdf yields s3, r, b, x, y.stdf: index 1 is
	 * the region, 2 is the bucket, and the rest joined with slashes is the key x/y.stdf.
	 */
	public static InputStream makeStreamFromStoredName(File f)
	{
		List<String> names = Lists.newArrayList();
		Iterator<Path> pathNames = f.toPath().iterator();
		while (pathNames.hasNext())
		{
			names.add(pathNames.next().getFileName().toString());
		}
		String bucket = names.get(2);
		String region = names.get(1);
		String filePath = String.join("/", names.subList(3, names.size()));
		return AwsS3Utils.getFile(AwsS3Utils.connect(region), bucket, filePath);
	}

	/**
	 * The size of the object that a stored name /s3/region/bucket/key stands for.
	 */
	public static long getSizeFromStoredName(File f)
	{
		// Uses the same indexing as makeStreamFromStoredName; replacing the separator keeps the
		// key slash-separated where the platform separator is a backslash.
		Path p = f.toPath();
		return connect(p.getName(1).toString()).getObjectMetadata(p.getName(2).toString(),
				p.subpath(3, p.getNameCount()).toString().replace(File.separatorChar, '/')).getContentLength();
	}

	// for testing outside the application
	public static void main(String[] args)
	{
		String bucketName = "sample-bucket".toLowerCase();
		AmazonS3 s3 = connect("eu-west-2");
		List<Pair<String, String>> files = listFiles(s3, bucketName);
		// Needs at least one matching key, since get(0) throws on an empty list.
		Pair<String, String> target = files.get(0);
		System.out.format("Target: %s %s\n", target.first, target.second);
		InputStream is = getFile(s3, target);
		StdfReader.setApiKey(new BigInteger("0"));
		StdfReader reader = new StdfReader();
		try
		{
			InputStream gzipIn = null;
			// Keys ending in gz are read through a GZIPInputStream, and all others are read raw.
			if (target.second.toLowerCase().endsWith("gz"))
			{
				gzipIn = new GZIPInputStream(is);
			}
			reader.readFile(gzipIn == null ? is : gzipIn, new DataFile(new File(target.first, target.second)));
			if (gzipIn != null)
				gzipIn.close();
			// Setting is to null afterwards lets the finally block close the stream only when an
			// exception skipped this close.
			is.close();
			is = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException io2)
				{
					io2.printStackTrace();
				}
			}
		}

	}
}
