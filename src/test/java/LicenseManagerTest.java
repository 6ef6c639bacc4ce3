/*
 * Checks that LicenseManager registers nothing for a wrong serial key, or for a license.txt in the
 * vendor folder whose lines don't all fit this machine.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class LicenseManagerTest {

	private static final File LICENCE = new File(ProgramFixture.VENDOR_FOLDER, "license.txt");

	@Test
	void aWrongSerialKeyRegistersNothing() throws Exception {
		ProgramFixture.start();
		assertFalse(LicenseManager.activateLicense("user@example.com", "WRONG-SERIAL-KEY"));
		// A refused activation leaves no license file behind.
		assertFalse(LICENCE.exists());
		assertFalse(LicenseManager.hasValidLicense());
	}

	@Test
	void aLicenceWhoseHashesDontMatchThisMachineIsNotValid() throws Exception {
		ProgramFixture.start();
		String id = AppSettings.computeDeviceId();
		try {
			// An email followed by three lines that match no hash made from this machine's id.
			Files.writeString(LICENCE.toPath(), String.join(AppSettings.lineSeparator, "user@example.com",
					"bWFjaGluZQ==", "a2V5ZWQ=", "YWN0aXZhdGlvbg=="));
			assertFalse(LicenseManager.hasValidLicense());
			// This machine's lines, with an activation line that no serial key made
			Files.writeString(LICENCE.toPath(), String.join(AppSettings.lineSeparator, "user@example.com",
					LicenseManager.combinedHash(id), LicenseManager.combinedHash(id + LicenseManager.secretKey),
					"YWN0aXZhdGlvbg=="));
			assertFalse(LicenseManager.hasValidLicense());
		} finally {
			// The file is removed so later tests still see the program as unregistered.
			LICENCE.delete();
		}
	}
}
