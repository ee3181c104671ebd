package spry.model.util.license;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Set;
import java.util.prefs.Preferences;

/**
 * Serial numbers live in java.util.prefs, one per application name; a temporary serial has its
 * expiry date stored beside it. A serial is valid only when the accepted keys hold a value derived
 * one-way from it and the API key.
 */
public class LicenseChecker {
	/**
	 * Stored per user, under this class's package node.
	 */
	private static Preferences prefs = Preferences.userNodeForPackage(LicenseChecker.class);

	public static BigInteger findSerialNumber(String appName) {
		String serial = prefs.node(appName).get("serial", null);
		try {
			// A stored value that is not a number counts as no serial.
			return serial == null ? null : new BigInteger(serial.trim());
		} catch (NumberFormatException nfe) {
			return null;
		}
	}

	public static void saveSerialNumber(String appName, BigInteger serial) {
		prefs.node(appName).put("serial", serial.toString());
	}

	public static Date getExpiration(BigInteger serial) {
		if (serial == null) {
			return null;
		}
		// Keyed by the serial's decimal string; -1 means no expiry is stored, so the serial never
		// expires.
		long expires = prefs.node("expiration").getLong(serial.toString(), -1);
		return expires < 0 ? null : new Date(expires);
	}

	public static boolean VerifyValidSerialNumber(BigInteger serial, Set<Long> keys, Set<BigInteger> blackList, long apiKey) {
		if (serial == null || blackList.contains(serial)) {
			return false;
		}
		Date expires = getExpiration(serial);
		// The serial stays valid until the stored instant has passed.
		if (expires != null && expires.before(new Date())) {
			return false;
		}
		// Blacklist and expiry are checked first, so neither can be overcome by a matching key.
		return keys.contains(deriveKey(serial, apiKey));
	}

	// the low 48 bits of a SHA-256 of the serial and the API key
	private static long deriveKey(BigInteger serial, long apiKey) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest((serial + ":" + apiKey).getBytes(StandardCharsets.UTF_8));
			// The first 8 bytes of the hash, read big-endian and masked to 48 bits, giving a value
			// from 0 to 2^48-1.
			return ByteBuffer.wrap(hash).getLong() & 0xFFFFFFFFFFFFL;
		} catch (NoSuchAlgorithmException nsae) {
			// -1 lies outside the masked range, so it matches only if keys holds -1.
			return -1;
		}
	}
}
