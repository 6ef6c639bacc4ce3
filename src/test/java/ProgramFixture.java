/*
 * Builds iPhone backups as SQLite databases, plists and media files, each under the hashed name
 * and layout that the program looks for, and holds the helpers the UI tests share. start wipes the
 * test home and the open log before the one program is built, and every test then reuses it, so
 * whatever a test changes (locale, shown backup, license file) it must put back. The other helpers
 * read private fields by reflection, run work on the event thread, poll for conditions and
 * dialogs, send link clicks and delete folder trees.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Makes iPhone backups under the test home (surefire sets user.home to target/test-home) and
 * starts the program once for all tests, as Launcher does, with one iOS 10 backup in the backup
 * folder.
 */
final class ProgramFixture {

	static final String HOME = System.getProperty("user.home");
	/**
	 * The default MobileSync backup folder, so the program finds this backup on its own at start.
	 */
	static final String BACKUP = HOME + "/Library/Application Support/MobileSync/Backup/0123456789abcdef0123456789abcdef01234567";
	static final String VENDOR_FOLDER = HOME + "/Library/Application Support/SampleVendor/WhatsAppExtractor";
	/**
	 * A fixed time in milliseconds, so tests can format the expected date themselves.
	 */
	static final Date LAST_BACKUP = new Date(1796121000000L);
	/**
	 * Relative paths stored in ZWAMEDIAITEM; recovery copies each file under the last part of its
	 * path.
	 */
	static final String[] MEDIA = {"Media/a/photo1.jpg", "Media/b/photo2.jpg"};

	/**
	 * Set once, under the lock of the synchronized start.
	 */
	private static MainFrame program;

	static synchronized MainFrame start() throws Exception {
		if (program == null) {
			// Clears what earlier runs left, such as sid.txt, a license file or recovered folders,
			// before the program reads them.
			deleteTree(new File(HOME));
			// OPEN_LOG must be set; if it is missing, new File(null) throws NullPointerException.
			new File(System.getenv("OPEN_LOG")).delete();
			// One iOS 10, unencrypted backup, the one the window shows at start.
			makeBackup(BACKUP, true, false);
			// A test's first MouseEvent and the X11 toolkit's can deadlock on loading the class
			Class.forName(MouseEvent.class.getName());
			program = new MainFrame();
			program.start();
		}
		return program;
	}

	/**
	 * An iOS 10 backup keeps its files in two-character folders under the shared-group names;
	 * an older one keeps them flat under the app-domain names.
	 */
	static void makeBackup(String path, boolean ios10, boolean encrypted) throws Exception {
		new File(path).mkdirs();
		NSDictionary info = new NSDictionary();
		info.put("Device Name", "Test iPhone");
		info.put("Product Version", ios10 ? "10.3" : "9.3");
		info.put("Product Type", "iPhone9,3");
		info.put("IMEI", "351234567890123");
		info.put("Last Backup Date", LAST_BACKUP);
		PropertyListParser.saveAsXML(info, new File(path, "Info.plist"));
		NSDictionary manifest = new NSDictionary();
		// Saved as a plist boolean; recovery compares its text with true.
		manifest.put("IsEncrypted", encrypted);
		PropertyListParser.saveAsXML(manifest, new File(path, "Manifest.plist"));

		// The contacts database under the name that WhatsAppRecovery.findDatabase tries for this
		// layout: the second name inside a two-character folder for iOS 10, the first name flat
		// otherwise.
		try (Connection contacts = DriverManager.getConnection("jdbc:sqlite:" + stored(path, ios10,
				ios10 ? "ec50dd986a0f35953e40f6ca9602ad78173e254f" : "171b11a9861861624f4681d61751ca7d6c7a2bf7"))) {
			// The tables hold only the columns that the recovery queries read, with one phone row
			// for each contact.
			execute(contacts, "CREATE TABLE ZWACONTACT (Z_PK INTEGER PRIMARY KEY, ZFULLNAME TEXT)",
					"CREATE TABLE ZWAPHONE (Z_PK INTEGER PRIMARY KEY, ZCONTACT INTEGER, ZPHONE TEXT)");
			// The second name holds a comma, which the CSV printer has to quote.
			insert(contacts, "ZWACONTACT", new Object[] {1, "Alice Example"}, new Object[] {2, "Bob, Jr."});
			insert(contacts, "ZWAPHONE", new Object[] {1, 1, "+15550001"}, new Object[] {2, 2, "+15550002"});
		}
		try (Connection chats = DriverManager.getConnection("jdbc:sqlite:" + stored(path, ios10,
				ios10 ? "7c7fba66680ef796b916b067077cc246adacf01d" : "1b6b187a1b60b9ae8b720c79e2c67f472bab09c0"))) {
			execute(chats, "CREATE TABLE ZWACHATSESSION (Z_PK INTEGER PRIMARY KEY, ZPARTNERNAME TEXT)",
					"CREATE TABLE ZWAGROUPINFO (Z_PK INTEGER PRIMARY KEY, ZCHATSESSION INTEGER)",
					"CREATE TABLE ZWAGROUPMEMBER (Z_PK INTEGER PRIMARY KEY, ZCONTACTNAME TEXT)",
					"CREATE TABLE ZWAMESSAGE (Z_PK INTEGER PRIMARY KEY, ZCHATSESSION INTEGER, ZGROUPMEMBER INTEGER, ZISFROMME INTEGER, ZMESSAGEDATE REAL, ZTEXT TEXT)",
					"CREATE TABLE ZWAMEDIAITEM (Z_PK INTEGER PRIMARY KEY, ZMEDIALOCALPATH TEXT)");
			insert(chats, "ZWACHATSESSION", new Object[] {1, "Alice Example"}, new Object[] {2, "Family"});
			// Session 2 is listed in ZWAGROUPINFO, so its messages (rows 3 and 4) belong in
			// GroupChats.csv and session 1's in Texts.csv; in each pair the first is received and
			// the second sent (ZISFROMME 1), 60 seconds apart, so date order matches row order.
			insert(chats, "ZWAGROUPINFO", new Object[] {1, 2});
			insert(chats, "ZWAGROUPMEMBER", new Object[] {1, "Carol"});
			// Dates count seconds from 2001-01-01 00:00 UTC: 90000 is 2001-01-02 01:00:00
			insert(chats, "ZWAMESSAGE", new Object[] {1, 1, null, 0, 90000, "Hello there"},
					new Object[] {2, 1, null, 1, 90060, "Hi Alice"},
					new Object[] {3, 2, 1, 0, 90120, "Dinner at 8"},
					new Object[] {4, 2, null, 1, 90180, "On my way"});
			insert(chats, "ZWAMEDIAITEM", new Object[] {1, MEDIA[0]}, new Object[] {2, MEDIA[1]});
		}
		for (int i = 0; i < MEDIA.length; i++) {
			// Each file holds its own text, photo 1 or photo 2, so a copied file can be checked by
			// its content.
			Files.writeString(new File(mediaFile(path, ios10, MEDIA[i])).toPath(), "photo " + (i + 1));
		}
	}

	/**
	 * Where a backup stores a media file: under the SHA-1 of its domain and relative path.
	 */
	static String mediaFile(String path, boolean ios10, String media) {
		// The domain follows the layout, as recovery picks it from the name of the chat database
		// it found.
		return stored(path, ios10, LicenseManager.sha1Hex(ios10
				? "AppDomainGroup-group.net.whatsapp.WhatsApp.shared-Message/" + media
				: "AppDomain-net.whatsapp.WhatsApp-Library/" + media));
	}

	private static String stored(String path, boolean ios10, String hash) {
		// iOS 10 puts a file in a folder named by the first two characters of its hash; mkdirs
		// lets SQLite and writeString create the file there.
		File folder = ios10 ? new File(path, hash.substring(0, 2)) : new File(path);
		folder.mkdirs();
		return new File(folder, hash).getPath();
	}

	static void execute(Connection database, String... sql) throws Exception {
		try (Statement statement = database.createStatement()) {
			for (String s : sql) {
				statement.executeUpdate(s);
			}
		}
	}

	private static void insert(Connection database, String table, Object[]... rows) throws Exception {
		// One mark for each value of the first row: three values give ?,?,?, so every row must
		// have as many values as the first.
		String marks = "?" + ",?".repeat(rows[0].length - 1);
		try (PreparedStatement insert = database.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")")) {
			for (Object[] row : rows) {
				for (int i = 0; i < row.length; i++) {
					// Parameters count from 1; a null value stores SQL NULL, as for a message with
					// no group member.
					insert.setObject(i + 1, row[i]);
				}
				insert.executeUpdate();
			}
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		// getDeclaredField finds only fields declared by the owner's own class, not inherited
		// ones; setAccessible opens private ones.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	static void onEdt(Runnable task) throws Exception {
		// invokeAndWait blocks until the task has run, and it throws an Error if called from the
		// event dispatch thread.
		SwingUtilities.invokeAndWait(task);
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Stops at the first true result or after 200 checks (about ten seconds) and returns
		// without failing; the caller's asserts report a timeout.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}

	/**
	 * Waits for a dialog of the program to show, and gives it.
	 */
	static JDialog awaitDialog() throws InterruptedException {
		// An array lets the lambda store the dialog; with several showing, the last one in
		// getWindows order is kept, and null is given on timeout.
		JDialog[] shown = new JDialog[1];
		await(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					shown[0] = (JDialog) window;
				}
			}
			return shown[0] != null;
		});
		return shown[0];
	}

	/**
	 * Releases a click on a link, as its listener waits for.
	 */
	static void releaseClick(JComponent link) throws Exception {
		// A left-button release at (2, 2), one click, not a popup trigger.
		onEdt(() -> link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_RELEASED,
				System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
	}

	static List<String> openLog() throws Exception {
		return Files.readAllLines(new File(System.getenv("OPEN_LOG")).toPath(), StandardCharsets.UTF_8);
	}

	static void deleteTree(File root) throws Exception {
		if (root.exists()) {
			try (Stream<Path> paths = Files.walk(root.toPath())) {
				// Reverse order deletes children before their folders, since File.delete doesn't
				// remove a folder that still holds files.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}
}
