/*
 * Runs WhatsAppRecovery on fixture backups and checks the output folder and the dialog shown at
 * the end. The first test goes through the window's recover button, the others run the Runnable on
 * a thread of their own; each waits for a dialog with awaitDialog, disposes it in a finally block
 * and joins the thread for up to ten seconds, so no dialog is left for the next test. All runs are
 * limited, so each CSV holds a header and one record.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class WhatsAppRecoveryTest {

	@Test
	void recoverWritesOneOfEachWhileUnregistered() throws Exception {
		MainFrame program = ProgramFixture.start();
		File output = new File(ProgramFixture.HOME, "recovered");
		output.mkdirs();
		JTextField folder = ProgramFixture.field(program, "folderField");
		JButton recover = ProgramFixture.field(program, "recoverButton");
		ProgramFixture.onEdt(() -> {
			folder.setText(output.getPath());
			// Clicked on the event thread after the folder field points at the output folder.
			recover.doClick();
		});

		JDialog result = ProgramFixture.awaitDialog();
		try {
			// With no license, the viewer is told the recovery wasn't registered.
			assertTrue(result instanceof FolderViewer);
			assertFalse((boolean) ProgramFixture.field(result, "registered"));
			// run enables recovery again in its finally block before the viewer shows.
			assertTrue(recover.isEnabled());
			assertEquals(List.of("name,phone", "Alice Example,+15550001"), read(output, "Contacts.csv"));
			// Row 1 comes first by date: received, in session 1.
			assertEquals(List.of("date,contact,direction,text", "2001-01-02 01:00:00,Alice Example,Received,Hello there"),
					read(output, "Texts.csv"));
			// Row 3 is the first group message; it isn't from the user, so the sender is its group
			// member's name.
			assertEquals(List.of("date,group,sender,text", "2001-01-02 01:02:00,Family,Carol,Dinner at 8"),
					read(output, "GroupChats.csv"));
			// The limited run stops after the first copy, and the file lands directly in Media
			// without its a folder.
			assertEquals(List.of("photo1.jpg"), List.of(new File(output, "Media").list()));
			assertEquals(List.of("photo 1"), read(output, "Media/photo1.jpg"));
		} finally {
			ProgramFixture.onEdt(result::dispose);
		}
	}

	@Test
	void anEncryptedBackupIsNotRecovered() throws Exception {
		MainFrame program = ProgramFixture.start();
		String encrypted = ProgramFixture.HOME + "/encrypted-recovery";
		// An iOS 10 backup whose Manifest.plist marks it encrypted.
		ProgramFixture.makeBackup(encrypted, true, true);
		File output = new File(ProgramFixture.HOME, "not-recovered");
		output.mkdirs();

		// Running on its own thread lets this thread wait for the warning and close it.
		Thread recovery = new Thread(new WhatsAppRecovery(encrypted, output.getPath(), true, program));
		recovery.start();
		JDialog warning = ProgramFixture.awaitDialog();
		try {
			assertEquals("Salvix - Encrypted Backup", warning.getTitle());
			// The warning holds the encrypted-recovery link, and a click on it opens its address
			StyledLabel link = ProgramFixture.field(program, "webLinkLabel");
			assertTrue(SwingUtilities.isDescendingFrom(link, warning));
			ProgramFixture.releaseClick(link);
			List<String> opened = ProgramFixture.openLog();
			assertEquals("open http://www.acmesoft.example/encryptedrecovery", opened.get(opened.size() - 1));
		} finally {
			ProgramFixture.onEdt(warning::dispose);
			recovery.join(10000);
		}
		// run returns at the encryption check, before anything is written.
		assertEquals(0, output.list().length);
		assertTrue(((JButton) ProgramFixture.field(program, "browseButton")).isEnabled());
	}

	@Test
	void anOlderBackupIsRecoveredFromItsFlatFilesSkippingWhatItLacks() throws Exception {
		MainFrame program = ProgramFixture.start();
		String ios9 = ProgramFixture.HOME + "/ios9";
		ProgramFixture.makeBackup(ios9, false, false);
		// Without the flat contacts database and its iOS 10 twin, findDatabase gives null and
		// writeCsv skips Contacts.csv without counting a failure.
		new File(ios9, "171b11a9861861624f4681d61751ca7d6c7a2bf7").delete();
		// The first media file is missing, so recoverMedia logs it, goes on, and makes the second
		// file its one copy.
		new File(ProgramFixture.mediaFile(ios9, false, ProgramFixture.MEDIA[0])).delete();
		// The flat chat database name, so recovery takes the app-domain prefix for media.
		try (Connection chats = DriverManager.getConnection("jdbc:sqlite:" + ios9 + "/1b6b187a1b60b9ae8b720c79e2c67f472bab09c0")) {
			// The first text is then one the user sent, and the first group message the user's own
			ProgramFixture.execute(chats, "DELETE FROM ZWAMESSAGE WHERE ZTEXT IN ('Hello there', 'Dinner at 8')");
		}
		File output = new File(ProgramFixture.HOME, "recovered-ios9");
		output.mkdirs();

		// Selecting a backup shows its details first, as MainFrame does
		AppSettings.showBackupDetails(ios9);
		Thread recovery = new Thread(new WhatsAppRecovery(ios9, output.getPath(), true, program));
		recovery.start();
		JDialog result = ProgramFixture.awaitDialog();
		try {
			// Skipped databases and missing media don't clear succeeded.
			assertTrue((boolean) ProgramFixture.field(result, "succeeded"));
			assertFalse(new File(output, "Contacts.csv").exists());
			// With row 1 gone, row 2 comes first: sent by the user.
			assertEquals(List.of("date,contact,direction,text", "2001-01-02 01:01:00,Alice Example,Sent,Hi Alice"),
					read(output, "Texts.csv"));
			// Row 4 has ZISFROMME 1, so the sender column reads Me.
			assertEquals(List.of("date,group,sender,text", "2001-01-02 01:03:00,Family,Me,On my way"),
					read(output, "GroupChats.csv"));
			assertEquals(List.of("photo2.jpg"), List.of(new File(output, "Media").list()));
		} finally {
			ProgramFixture.onEdt(result::dispose);
			recovery.join(10000);
			// Shows the fixture's backup again, so buildPathWithSeparator goes back to the iOS 10
			// layout.
			AppSettings.showBackupDetails(ProgramFixture.BACKUP);
		}
	}

	/**
	 * readAllLines decodes the file as UTF-8, the charset writeCsv writes with.
	 */
	private static List<String> read(File folder, String name) throws Exception {
		return Files.readAllLines(new File(folder, name).toPath());
	}
}
