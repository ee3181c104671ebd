/*
 * Checks that LicenseChecker refuses a serial that is null, unknown, blacklisted or past its
 * expiration. Serials and expirations are read from user Preferences under LicenseChecker's
 * package node. The test writes those nodes itself and sets them up in sequence.
 */
package spry.model.util.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigInteger;
import java.util.Set;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

class LicenseCheckerTest {
	static final Set<Long> KEYS = Set.of(666808669L, 800974417L);
	static final BigInteger BLACKLISTED = BigInteger.valueOf(287464175233613L);
	static final long API_KEY = 427817604796220L;

	@Test
	void refusesMissingUnknownBlacklistedAndExpiredSerials() {
		Preferences prefs = Preferences.userNodeForPackage(LicenseChecker.class);
		// Removing the key first means an earlier run cannot leave a serial behind.
		prefs.node("NoSuchApp").remove("serial");
		assertNull(LicenseChecker.findSerialNumber("NoSuchApp"));
		assertFalse(LicenseChecker.VerifyValidSerialNumber(null, KEYS, Set.of(BLACKLISTED), API_KEY));

		// The serial is stored as a string and read back as a BigInteger.
		prefs.node("TestApp").put("serial", "123456789");
		BigInteger unknown = LicenseChecker.findSerialNumber("TestApp");
		assertEquals(BigInteger.valueOf(123456789), unknown);
		assertFalse(LicenseChecker.VerifyValidSerialNumber(unknown, KEYS, Set.of(BLACKLISTED), API_KEY));
		assertFalse(LicenseChecker.VerifyValidSerialNumber(BLACKLISTED, KEYS, Set.of(BLACKLISTED), API_KEY));

		// Expirations live in the expiration node under the serial's string. 1000 is milliseconds
		// after the epoch, so the date is long past and the serial is refused even with an empty
		// blacklist.
		prefs.node("expiration").putLong(unknown.toString(), 1000L);
		assertEquals(1000L, LicenseChecker.getExpiration(unknown).getTime());
		assertFalse(LicenseChecker.VerifyValidSerialNumber(unknown, KEYS, Set.of(), API_KEY));
		assertNull(LicenseChecker.getExpiration(null));
	}
}
