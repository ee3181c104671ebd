package spry.qlc.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import spry.input.TestStdf;

/** The S3 stand-in of stubs/ (node stubs/s3-standin.js) on a free port, for the S3 tests. */
public class TestS3
{
	public static final String REGION = "eu-west-2", BUCKET = "sample-bucket";
	public static final String CREDENTIALS = "[default]\naws_access_key_id = S3RVER\naws_secret_access_key = S3RVER\n";

	/**
	 * Starts the stand-in with its data under dir, sets s3.endpoint, writes ~/.aws/credentials and
	 * puts dir/a.stdf (little endian) as a.stdf, dir/b.stdf (big endian) as lot/b.stdf and notes.txt
	 * into BUCKET.
	 */
	public static Process start(Path dir) throws Exception
	{
		// Port 0 lets the server pick a free port. Merged error output makes a failed start show
		// in the assertion message.
		Process standIn = new ProcessBuilder("node", "stubs/s3-standin.js", "0", dir.resolve("data").toString())
				.redirectErrorStream(true).start();
		// This blocks until the server prints its first line, which ends with its URL.
		String ready = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		assertTrue(ready != null && ready.contains(" ready on http"), "S3 stand-in did not start: " + ready);
		System.setProperty("s3.endpoint", ready.substring(ready.indexOf("http")));

		// ProfileCredentialsProvider and AwsS3Utils both read the default profile from this file.
		Path aws = Files.createDirectories(Path.of(System.getProperty("user.home"), ".aws"));
		Files.writeString(aws.resolve("credentials"), CREDENTIALS);
		// s3rver keeps an aws-chunked upload body as it came, so the upload is sent whole
		AmazonS3 s3 = AmazonS3ClientBuilder.standard().withCredentials(new ProfileCredentialsProvider())
				.withEndpointConfiguration(new EndpointConfiguration(System.getProperty("s3.endpoint"), REGION))
				.withPathStyleAccessEnabled(true).withChunkedEncodingDisabled(true).build();
		// The client uses path-style access, which keeps the bucket in the URL path since a
		// localhost endpoint has no bucket subdomains.
		s3.createBucket(BUCKET);
		s3.putObject(BUCKET, "a.stdf", TestStdf.write(dir.resolve("a.stdf").toFile(), ByteOrder.LITTLE_ENDIAN));
		s3.putObject(BUCKET, "lot/b.stdf", TestStdf.write(dir.resolve("b.stdf").toFile(), ByteOrder.BIG_ENDIAN));
		// This key is not STDF, so bucket listings must leave it out.
		s3.putObject(BUCKET, "notes.txt", "not test data");
		return standIn;
	}

	public static void stop(Process standIn)
	{
		System.clearProperty("s3.endpoint");
		standIn.destroy();
	}
}
