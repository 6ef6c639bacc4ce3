/*
 * Tests AppSettings on the fixture's running program: that the device id is written to sid.txt in
 * the vendor folder and handed out again, that a backup folder needs both plists to be named, and
 * that showing a backup's details switches how buildPathWithSeparator places a hashed file name.
 * Each test starts the shared program first, and the last one shows the fixture's backup again in
 * a finally block, so later tests find files in the iOS 10 layout.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class AppSettingsTest {

	private static final Path SID_FILE = Path.of(ProgramFixture.VENDOR_FOLDER, "sid.txt");

	@Test
	void softwareIdIsSavedAndGivenAgain() throws Exception {
		MainFrame program = ProgramFixture.start();
		String id = AppSettings.computeDeviceId();
		// The id is twenty upper-case letters, digits, plus, slash or equals signs, followed by a
		// fixed suffix.
		assertTrue(id.matches("[A-Z0-9+/=]{20}WA10OSX"), id);
		assertEquals(id, Files.readString(SID_FILE));
		// With sid.txt now written, a second call gives the same id.
		assertEquals(id, AppSettings.computeDeviceId());
		assertEquals(id, ((JTextField) ProgramFixture.field(program, "softwareIdField")).getText());

		// A saved id that doesn't match this machine is made anew
		Files.writeString(SID_FILE, "AAAAAAAAAAAAAAAAAAAAWA10OSX");
		// computeDeviceId gives this machine's id, not the saved one, and the next line checks
		// that the file is overwritten with it.
		assertEquals(id, AppSettings.computeDeviceId());
		assertEquals(id, Files.readString(SID_FILE));
	}

	@Test
	void aFolderWithoutBothPlistsIsNoBackup() throws Exception {
		ProgramFixture.start();
		// A folder that doesn't exist under the backup root gives the text false, not null.
		assertEquals("false", AppSettings.getBackupDeviceName("missing", false));
		File infoOnly = new File(AppSettings.getBackupRoot(), "info-only");
		// makeBackup writes both plists, so removing Manifest.plist leaves a folder with
		// Info.plist alone.
		ProgramFixture.makeBackup(infoOnly.getPath(), true, false);
		new File(infoOnly, "Manifest.plist").delete();
		try {
			assertEquals("false", AppSettings.getBackupDeviceName("info-only", false));
		} finally {
			// The extra folder is removed so it doesn't change the backup count that MainFrameTest
			// checks.
			ProgramFixture.deleteTree(infoOnly);
		}
	}

	@Test
	void theShownBackupsVersionDecidesWhereFilesAreFound() throws Exception {
		ProgramFixture.start();
		String ios9 = ProgramFixture.HOME + "/ios9-encrypted";
		// An older (9.3), encrypted backup, made outside the backup root.
		ProgramFixture.makeBackup(ios9, false, true);
		try {
			AppSettings.showBackupDetails(ProgramFixture.BACKUP);
			// While the iOS 10 backup is shown, a name goes into a folder named by its first two
			// characters, here 7c.
			assertEquals(AppSettings.fileSeparator + "7c" + AppSettings.fileSeparator + "7c7fba66680ef796b916b067077cc246adacf01d",
					AppSettings.buildPathWithSeparator("7c7fba66680ef796b916b067077cc246adacf01d"));
			AppSettings.showBackupDetails(ios9);
			// While the 9.3 backup is shown, the same name sits flat under the backup folder.
			assertEquals(AppSettings.fileSeparator + "7c7fba66680ef796b916b067077cc246adacf01d",
					AppSettings.buildPathWithSeparator("7c7fba66680ef796b916b067077cc246adacf01d"));
			assertEquals("9.3", MainFrame.firmwareValue.getText());
			assertEquals("Encrypted", MainFrame.statusValue.getText());
			assertEquals(Color.RED, MainFrame.statusValue.getForeground());
		} finally {
			// Shows the fixture's backup again so later tests find files in the iOS 10 layout.
			AppSettings.showBackupDetails(ProgramFixture.BACKUP);
		}
	}
}
