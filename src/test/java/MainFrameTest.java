/*
 * Drives the shared program's window: the backup list, the details and the counts shown at start,
 * the text fields' right-click edit menu and length limit, and the labels that open an address
 * when a click is released. Private fields are reached by reflection through ProgramFixture.field,
 * and Swing changes go through onEdt, so they are done on the event thread before the asserts read
 * them. Opened addresses are checked against the last lines of the file that the OPEN_LOG variable
 * names.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class MainFrameTest {

	@Test
	void startListsTheBackupWithItsDetailsAndCounts() throws Exception {
		MainFrame program = ProgramFixture.start();
		JFrame window = ProgramFixture.field(program, "instance");
		assertTrue(window.isShowing());
		assertEquals("Salvix - WhatsApp Extractor (Unregistered) v10", window.getTitle());

		JComboBox<?> backups = ProgramFixture.field(program, "backupSelector");
		// The fixture's single backup is the second entry of the list.
		assertEquals(2, backups.getItemCount());
		// Formatted with SHORT date and SHORT time in the default locale, as the list item shows
		// it.
		String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(ProgramFixture.LAST_BACKUP);
		assertEquals("Test iPhone (" + date + ")", backups.getItemAt(1).toString());
		assertEquals("Default backup folder has 1 backups", ((JLabel) ProgramFixture.field(program, "defaultFolderLabel")).getText());

		assertEquals("Test iPhone", MainFrame.deviceValue.getText());
		assertEquals("10.3", MainFrame.firmwareValue.getText());
		assertEquals("351234567890123", MainFrame.imeiValue.getText());
		assertEquals("Unencrypted", MainFrame.statusValue.getText());

		// The counts arrive after the window shows, so this polls up to about ten seconds (200
		// checks, 50 ms apart) for the media count before checking all four.
		ProgramFixture.await(() -> MainFrame.mediaCount.getText().equals("2"));
		assertEquals("2", MainFrame.contactsCount.getText());
		assertEquals("2", MainFrame.textCount.getText());
		assertEquals("2", MainFrame.groupChatCount.getText());
		assertEquals("2", MainFrame.mediaCount.getText());
		// Starting the program also opens a web address, which the log records.
		assertTrue(ProgramFixture.openLog().contains("open http://www.salvix.example/iphone?ref=WhatsAppExtractor"));

		// An encrypted backup's databases can't be read
		String encrypted = ProgramFixture.HOME + "/encrypted";
		ProgramFixture.makeBackup(encrypted, true, true);
		// run is called on this thread, so the counts are final when it returns.
		new BackupLoader(encrypted, program).run();
		assertEquals("--", MainFrame.contactsCount.getText());
		assertEquals("--", MainFrame.textCount.getText());
		assertEquals("--", MainFrame.groupChatCount.getText());
		assertEquals("--", MainFrame.mediaCount.getText());

		// The backup's date is read the same where the default locale isn't English
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			// Under the German locale the name and the details still give the date in the format
			// the test builds with that same locale.
			assertEquals("Test iPhone (" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(ProgramFixture.LAST_BACKUP) + ")",
					AppSettings.getBackupDeviceName(new File(ProgramFixture.BACKUP).getName(), false));
			AppSettings.showBackupDetails(ProgramFixture.BACKUP);
			// The details label uses a MEDIUM date and a SHORT time.
			assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(ProgramFixture.LAST_BACKUP),
					MainFrame.dateValue.getText());
		} finally {
			// Restores the locale so other tests format dates as before.
			Locale.setDefault(locale);
		}
	}

	@Test
	void editMenuCutsUndoesAndPastesWithinTheFieldsLimit() throws Exception {
		MainFrame program = ProgramFixture.start();
		JTextField email = ProgramFixture.field(program, "emailField");

		// The whole text is selected, so Cut empties the field.
		ProgramFixture.onEdt(() -> {
			email.setText("user@example.com");
			email.selectAll();
		});
		chooseFromEditMenu(email, "Cut");
		assertEquals("", email.getText());
		chooseFromEditMenu(email, "Undo");
		assertEquals("user@example.com", email.getText());

		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("example.org"), null);
		// setText leaves the caret after the text, so Paste adds the clipboard text at the end.
		ProgramFixture.onEdt(() -> email.setText("user@"));
		chooseFromEditMenu(email, "Paste");
		assertEquals("user@example.org", email.getText());

		// LimitedDocument takes no text past 100 characters
		ProgramFixture.onEdt(() -> {
			// 99 plus 2 is 101, so the insert is refused as a whole, not cut down to one
			// character; 99 plus 1 is exactly 100 and is kept.
			email.setText("a".repeat(99));
			email.replaceSelection("bc");
		});
		assertEquals(99, email.getText().length());
		ProgramFixture.onEdt(() -> email.replaceSelection("b"));
		assertEquals(100, email.getText().length());
	}

	@Test
	void releasingAClickOnALinkOpensItsAddress() throws Exception {
		MainFrame program = ProgramFixture.start();
		// releaseClick sends only a mouse release, the event these links act on.
		ProgramFixture.releaseClick(ProgramFixture.field(program, "helpLabel"));
		ProgramFixture.releaseClick(ProgramFixture.field(program, "supportEmailLabel"));

		List<String> opened = ProgramFixture.openLog();
		// Entries follow the click order: the help label's address is second to last, the support
		// label's is last.
		assertEquals("open mailto:support@acmesoft.example", opened.get(opened.size() - 2));
		// The support email's link carries the Software Id
		String supportMail = opened.get(opened.size() - 1);
		assertTrue(supportMail.startsWith("open mailto:support@salvix.example?subject=Registration%20Unsuccessful"));
		// The device id is appended at the end, after spaces written as %20.
		assertTrue(supportMail.endsWith("Software%20Id:%20" + AppSettings.computeDeviceId()));
	}

	/**
	 * Sends a right-button click at (5, 5) with the popup-trigger flag set, finds the
	 * SelectAllListener among the field's mouse listeners, takes its popupMenu, clicks the item
	 * whose text matches and hides the menu, so the next call starts from a hidden one.
	 */
	private static void chooseFromEditMenu(JTextField field, String item) throws Exception {
		ProgramFixture.onEdt(() -> field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), InputEvent.BUTTON3_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
		for (MouseListener listener : field.getMouseListeners()) {
			if (listener instanceof SelectAllListener) {
				JPopupMenu menu = ProgramFixture.field(listener, "popupMenu");
				// The click must have shown the menu; otherwise the listener did not react to the
				// popup trigger.
				assertTrue(menu.isVisible());
				ProgramFixture.onEdt(() -> {
					for (Component entry : menu.getComponents()) {
						if (entry instanceof JMenuItem && ((JMenuItem) entry).getText().equals(item)) {
							((JMenuItem) entry).doClick();
						}
					}
					// Hidden by hand, because clicking an item through doClick is not a real mouse
					// press outside the menu.
					menu.setVisible(false);
				});
			}
		}
	}
}
