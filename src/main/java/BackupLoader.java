/*
 * Scans a device backup folder on a worker thread and writes summary counts into the main window's
 * labels. run first sets the device icon from Info.plist, blanks the labels and shows a loading
 * message. It then reads Manifest.plist and stops early with "--" everywhere if the backup is
 * flagged encrypted. Otherwise four independent blocks each open a SQLite file through
 * openDatabase, run one count query and write the number or "--". The connection, statement and
 * resultSet fields are shared by those blocks, each openDatabase call closes the previous
 * connection, and the last one is closed during cleanup.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

public final class BackupLoader implements Runnable {

	/**
	 * The one open database; openDatabase replaces it and run closes it at the end.
	 */
	private Connection connection = null;
	/**
	 * Overwritten by each count block, together with statement below; earlier statements and
	 * result sets are not kept in any field.
	 */
	private ResultSet resultSet = null;
	private Statement statement = null;
	private String backupPath = null;
	private MainFrame window = null;

	@Override
	public final void run() {

		// Detect the backup device type
		detectDevice();

		// Reset the scanner display text
		this.window.contactsCount.setText("  ");
		this.window.textCount.setText("  ");
		this.window.mediaCount.setText("  ");
		window.groupChatCount.setText("  ");
		window.attachmentCount.setText("  ");
		window.callCount.setText("  ");
		window.starredCount.setText("  ");
		window.blockedCount.setText("  ");

		// Trigger scanning activity
		this.window.setLoadingVisible(true);
		// Shown here and hidden in the cleanup at the end of run.
		this.window.setLoadingMessage("Scanning...");

		// Wait for some time
		try {
			// An interrupt during the one-second pause is swallowed and the scan goes on.
			Thread.sleep(1000);
		} catch (Exception ex) {
		}

		// Extract relevant information from SQLite.
		// Get the path where the backup is located.
		String path = backupPath;

		// Check if backup data is encrypted
		File manifestInfo = new File(path + "/Manifest.plist");
		// Labeled block so the encrypted case can break straight to the cleanup, skipping all four
		// count blocks.
		scan: {
		try {
			NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(manifestInfo);
			// The flag is compared as text, ignoring case; any failure reading or parsing the
			// manifest is swallowed and the backup is scanned as if unencrypted.
			if (rootDict.objectForKey("IsEncrypted").toString().equalsIgnoreCase("true")) {
				window.contactsCount.setText("--");
				window.textCount.setText("--");
				window.mediaCount.setText("--");

				window.groupChatCount.setText("--");
				window.attachmentCount.setText("--");
				window.callCount.setText("--");
				window.starredCount.setText("--");
				window.blockedCount.setText("--");

				// Encrypted databases cannot be read, skip the scan
				break scan;
			}
		} catch (Exception ex) {
		}

		// Get the contacts count
		try {
			// Prepare the files
			File addressBook = null;
			File addressBookEscaped = null;
			Connection addressBookConn = null;
			addressBook = new File(path + AppSettings.fileSeparator
					+ "171b11a9861861624f4681d61751ca7d6c7a2bf7");
			addressBookEscaped = new File(path
					+ AppSettings.buildPathWithSeparator("ec50dd986a0f35953e40f6ca9602ad78173e254f"));
			// The plain location is preferred when both files exist; if neither exists no database
			// is opened and the label shows "--".
			if (addressBook.exists()) {
				addressBookConn = openDatabase(path + AppSettings.fileSeparator
						+ "171b11a9861861624f4681d61751ca7d6c7a2bf7");
			} else if (addressBookEscaped.exists()) {
				addressBookConn = openDatabase(path
						+ AppSettings.buildPathWithSeparator("ec50dd986a0f35953e40f6ca9602ad78173e254f"));
			}
			if ((addressBook.exists() || addressBookEscaped.exists())
					&& addressBookConn != null) {
				// connection is the field openDatabase just assigned, so this check agrees with
				// addressBookConn being non-null.
				if (connection != null) {
					statement = addressBookConn.createStatement();
					// The outer join yields one row per contact-phone pair; counting distinct Z_PK
					// counts each contact once, e.g. a contact with three phones gives three rows
					// but adds 1.
					resultSet = statement
							.executeQuery("SELECT COUNT(DISTINCT cont.Z_PK) AS Contacts FROM ZWACONTACT cont LEFT OUTER JOIN ZWAPHONE phone ON phone.ZCONTACT = cont.Z_PK");
					window.contactsCount.setText(resultSet
							.getString("Contacts"));
				} else {
					window.contactsCount.setText("--");
				}
			} else {
				window.contactsCount.setText("--");
			}
		} catch (Exception ex) {
			// Each block has its own try, so a failure here only marks this label and the later
			// counts still run.
			window.contactsCount.setText("--");
			ErrorReporter
					.log("Database corrupted or encrypted. "
							+ "Could not recover contact information.");
		}

		// Get the Messages count
		try {
			// Prepare the files
			File messageStore = null;
			File messageStoreEscaped = null;
			Connection messageStoreConn = null;
			messageStore = new File(path + AppSettings.fileSeparator
					+ "1b6b187a1b60b9ae8b720c79e2c67f472bab09c0");
			messageStoreEscaped = new File(path
					+ AppSettings.buildPathWithSeparator("7c7fba66680ef796b916b067077cc246adacf01d"));
			if (messageStore.exists()) {
				messageStoreConn = openDatabase(path + AppSettings.fileSeparator
						+ "1b6b187a1b60b9ae8b720c79e2c67f472bab09c0");
			} else if (messageStoreEscaped.exists()) {
				messageStoreConn = openDatabase(path
						+ AppSettings.buildPathWithSeparator("7c7fba66680ef796b916b067077cc246adacf01d"));
			}
			if ((messageStore.exists() || messageStoreEscaped.exists()) && messageStoreConn != null) {
				if (connection != null) {
					statement = messageStoreConn.createStatement();
					// Counts messages whose chat session is not listed in ZWAGROUPINFO; the next
					// block counts those that are, over the same message table.
					resultSet = statement
							.executeQuery("SELECT COUNT(*) AS Texts FROM ZWAMESSAGE WHERE ZCHATSESSION NOT IN (SELECT DISTINCT ZCHATSESSION FROM ZWAGROUPINFO)");
					window.textCount.setText(resultSet.getString("Texts"));
				} else {
					window.textCount.setText("--");
				}
			} else {
				window.textCount.setText("--");
			}
		} catch (Exception ex) {
			window.textCount.setText("--");
			ErrorReporter
					.log("Database corrupted or encrypted. "
							+ "Could not recover WhatsApp Conversations information.");
		}
		
		// Get the Group Conversation count
				try {
					// Prepare the files
					File messageStore = null;
					File messageStoreEscaped = null;
					Connection messageStoreConn = null;
					// Same database as the text count; openDatabase closes the earlier connection
					// before reopening it.
					messageStore = new File(path + AppSettings.fileSeparator
							+ "1b6b187a1b60b9ae8b720c79e2c67f472bab09c0");
					messageStoreEscaped = new File(path
							+ AppSettings.buildPathWithSeparator("7c7fba66680ef796b916b067077cc246adacf01d"));
					if (messageStore.exists()) {
						messageStoreConn = openDatabase(path + AppSettings.fileSeparator
								+ "1b6b187a1b60b9ae8b720c79e2c67f472bab09c0");
					} else if (messageStoreEscaped.exists()) {
						messageStoreConn = openDatabase(path
								+ AppSettings.buildPathWithSeparator("7c7fba66680ef796b916b067077cc246adacf01d"));
					}
					if ((messageStore.exists() || messageStoreEscaped.exists()) && messageStoreConn != null) {
						if (connection != null) {
							statement = messageStoreConn.createStatement();
							resultSet = statement
									.executeQuery("SELECT COUNT(*) AS GroupConversations FROM ZWAMESSAGE WHERE ZCHATSESSION IN (SELECT DISTINCT ZCHATSESSION FROM ZWAGROUPINFO)");
							window.groupChatCount.setText(resultSet.getString("GroupConversations"));
						} else {
							window.groupChatCount.setText("--");
						}
					} else {
						window.groupChatCount.setText("--");
					}
				} catch (Exception ex) {
					window.groupChatCount.setText("--");
					ErrorReporter
							.log("Database corrupted or encrypted. "
									+ "Could not recover Group Chats.");
				}

		// Get the media count
		try {
			// Prepare the files
			HashMap<String, Integer> media = new HashMap<String, Integer>();
			File messageStore = null;
			File messageStoreEscaped = null;
			Connection messageStoreConn = null;
			messageStore = new File(path + AppSettings.fileSeparator
					+ "1b6b187a1b60b9ae8b720c79e2c67f472bab09c0");
			messageStoreEscaped = new File(path
					+ AppSettings.buildPathWithSeparator("7c7fba66680ef796b916b067077cc246adacf01d"));
			if (messageStore.exists()) {
				messageStoreConn = openDatabase(path + AppSettings.fileSeparator
						+ "1b6b187a1b60b9ae8b720c79e2c67f472bab09c0");
			} else if (messageStoreEscaped.exists()) {
				messageStoreConn = openDatabase(path
						+ AppSettings.buildPathWithSeparator("7c7fba66680ef796b916b067077cc246adacf01d"));
			}
			if ((messageStore.exists() || messageStoreEscaped.exists()) && messageStoreConn != null) {
				if (connection != null) {
					statement = messageStoreConn.createStatement();
					// DISTINCT removes repeated full paths; repeated file names in different
					// folders are merged below.
					resultSet = statement
							.executeQuery("SELECT DISTINCT ZMEDIALOCALPATH AS Media FROM ZWAMEDIAITEM WHERE ZMEDIALOCALPATH IS NOT NULL");
					while (resultSet.next()) {
						String mediaName = resultSet.getString("Media");
						// Only the part after the last slash is kept, e.g. "a/x.jpg" and "b/x.jpg"
						// both become "x.jpg" and count once.
						String[] mediaNames = mediaName.split("/");
						media.put(mediaNames[mediaNames.length - 1], 0);
					}
					// An empty result shows "--" rather than 0.
					if (media.size() > 0) {
						window.mediaCount.setText(Integer.toString(media
								.size()));
					} else {
						window.mediaCount.setText("--");
					}
				} else {
					window.mediaCount.setText("--");
				}
			} else {
				window.mediaCount.setText("--");
			}
		} catch (Exception ex) {
			window.mediaCount.setText("--");
			ErrorReporter
					.log("Database corrupted or encrypted."
							+ " Could not recover media items.");
		}
		}

		// Cleanup
		WhatsAppRecovery.closeDatabase(connection);
		// Reached whether the scan block ran fully or was left by the encrypted break; the shared
		// connection was closed just above.
		this.window.setLoadingMessage("");
		this.window.setLoadingVisible(false);

	}

	/**
	 * Stores the folder and window that run works on; no scanning happens until run is called.
	 */
	protected BackupLoader(String backupPath, MainFrame window) {
		this.backupPath = backupPath;
		this.window = window;
	}

	/**
	 * Detects whether the backup comes from an iPhone, iPod or iPad
	 * 
	 * @return always true
	 */
	private boolean detectDevice() {
		// Uses a literal slash rather than AppSettings.fileSeparator, as the manifest path in run
		// also does.
		File backupInfo = new File(backupPath + "/Info.plist");
		try {
			NSDictionary rootDict = (NSDictionary) PropertyListParser
					.parse(backupInfo);
			String prodName = rootDict.objectForKey("Product Type").toString();
			// The icon is chosen by the prefix of the Product Type value; any other value gets the
			// icon name in the final else branch.
			if (prodName.startsWith("iPod")) {
				window.setDeviceIcon("ipod");
			} else if (prodName.startsWith("iPad")) {
				window.setDeviceIcon("ipad");
			} else {
				window.setDeviceIcon("iphone");
			}
		} catch (Exception ex) {
			// On failure the icon is left unchanged and run continues with the scan.
			ErrorReporter.log("iPhone's backup is incomplete or corrupted.");
		}
		return true;
	}

	/**
	 * Connect to a database on the specified file path, closing the one
	 * connected before.
	 * 
	 * @param filePath
	 *            of the SQLite database file.
	 * @return the SQLite database connection, or null when it can't be opened.
	 */
	private Connection openDatabase(String filePath) {
		// Closing first means each new open drops the connection left by the previous block.
		WhatsAppRecovery.closeDatabase(connection);
		try {
			// Loads the SQLite JDBC driver by class name so DriverManager can resolve the
			// jdbc:sqlite: URL.
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:"
					+ filePath);
		} catch (Exception ex) {
			// Clearing the field on failure makes callers see null both in the return value and in
			// connection, so their label falls back to "--".
			connection = null;
			ErrorReporter
					.log("Could not connect to the database."
							+ " iPhone Database corrupted or encrypted.");
		}
		return connection;
	}
}
