import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Recovers the WhatsApp contacts, texts, group chats and media of a backup into CSV files and a
 * Media folder of the chosen output folder. A limited (unregistered) recovery writes only the
 * first of each.
 */
public final class WhatsAppRecovery implements Runnable {

	// Seconds from 1970-01-01 to 2001-01-01 00:00 UTC, where ZMESSAGEDATE starts counting
	private static final long MESSAGE_DATE_EPOCH = 978307200L;

	private String backupPath = null;
	private String outputFolder = null;
	private boolean limited = true;
	private MainFrame window = null;
	private boolean succeeded = true;

	/**
	 * Turns the current row of a query into the values of one CSV record.
	 */
	private interface RecordReader {
		Object[] read(ResultSet row) throws SQLException;
	}

	@Override
	public final void run() {
		// Check if backup data is encrypted
		boolean encrypted = false;
		try {
			NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(new File(backupPath + "/Manifest.plist"));
			encrypted = rootDict.objectForKey("IsEncrypted").toString().equalsIgnoreCase("true");
		} catch (Exception ex) {
		}
		if (encrypted) {
			// Encrypted databases cannot be read, nothing is recovered
			window.showEncryptedBackupWarning();
			window.setRecoveryEnabled(true);
			return;
		}

		window.setLoadingVisible(true);
		window.setLoadingMessage("Recovering...");
		Connection addressBook = null;
		Connection messageStore = null;
		try {
			// The same database files that BackupLoader counts
			addressBook = openDatabase(findDatabase("171b11a9861861624f4681d61751ca7d6c7a2bf7",
					"ec50dd986a0f35953e40f6ca9602ad78173e254f"));
			String messageStorePath = findDatabase("1b6b187a1b60b9ae8b720c79e2c67f472bab09c0",
					"7c7fba66680ef796b916b067077cc246adacf01d");
			messageStore = openDatabase(messageStorePath);

			writeCsv(addressBook, "Contacts.csv", new String[] {"name", "phone"},
					"SELECT cont.ZFULLNAME, phone.ZPHONE FROM ZWACONTACT cont LEFT OUTER JOIN ZWAPHONE phone ON phone.ZCONTACT = cont.Z_PK ORDER BY cont.Z_PK",
					row -> new Object[] {row.getString(1), row.getString(2)});
			writeCsv(messageStore, "Texts.csv", new String[] {"date", "contact", "direction", "text"},
					"SELECT msg.ZMESSAGEDATE, session.ZPARTNERNAME, msg.ZISFROMME, msg.ZTEXT FROM ZWAMESSAGE msg LEFT OUTER JOIN ZWACHATSESSION session ON session.Z_PK = msg.ZCHATSESSION WHERE msg.ZCHATSESSION NOT IN (SELECT DISTINCT ZCHATSESSION FROM ZWAGROUPINFO) ORDER BY msg.ZMESSAGEDATE",
					row -> new Object[] {formatDate(row.getDouble(1)), row.getString(2),
							row.getInt(3) == 1 ? "Sent" : "Received", row.getString(4)});
			writeCsv(messageStore, "GroupChats.csv", new String[] {"date", "group", "sender", "text"},
					"SELECT msg.ZMESSAGEDATE, session.ZPARTNERNAME, msg.ZISFROMME, member.ZCONTACTNAME, msg.ZTEXT FROM ZWAMESSAGE msg LEFT OUTER JOIN ZWACHATSESSION session ON session.Z_PK = msg.ZCHATSESSION LEFT OUTER JOIN ZWAGROUPMEMBER member ON member.Z_PK = msg.ZGROUPMEMBER WHERE msg.ZCHATSESSION IN (SELECT DISTINCT ZCHATSESSION FROM ZWAGROUPINFO) ORDER BY msg.ZMESSAGEDATE",
					row -> new Object[] {formatDate(row.getDouble(1)), row.getString(2),
							row.getInt(3) == 1 ? "Me" : row.getString(4), row.getString(5)});

			// Media files are stored under the SHA-1 of their domain and relative path, and the
			// domain is the one of the chat database that was found
			if (messageStorePath != null && messageStorePath.endsWith("1b6b187a1b60b9ae8b720c79e2c67f472bab09c0")) {
				recoverMedia(messageStore, "AppDomain-net.whatsapp.WhatsApp-Library/");
			} else {
				recoverMedia(messageStore, "AppDomainGroup-group.net.whatsapp.WhatsApp.shared-Message/");
			}
		} catch (Exception ex) {
			succeeded = false;
			ErrorReporter.log("Data Recovery failed: " + ex.getMessage());
		} finally {
			closeDatabase(addressBook);
			closeDatabase(messageStore);
			// Cleanup
			window.setLoadingMessage("");
			window.setLoadingVisible(false);
			window.setRecoveryEnabled(true);
		}
		window.showFolderViewer(outputFolder, limited, succeeded);
	}

	protected WhatsAppRecovery(String backupPath, String outputFolder, boolean limited, MainFrame window) {
		this.backupPath = backupPath;
		this.outputFolder = outputFolder;
		this.limited = limited;
		this.window = window;
	}

	/**
	 * Finds a database as BackupLoader does: under its flat name, else under its escaped name as
	 * buildPathWithSeparator places it.
	 * 
	 * @return the database's path, or null when the backup holds neither file.
	 */
	private String findDatabase(String name, String escapedName) {
		String flatPath = backupPath + AppSettings.fileSeparator + name;
		String escapedPath = backupPath + AppSettings.buildPathWithSeparator(escapedName);
		if (new File(flatPath).exists()) {
			return flatPath;
		} else if (new File(escapedPath).exists()) {
			return escapedPath;
		}
		return null;
	}

	/**
	 * Writes a header and one record for each row of a query into a CSV file of the output
	 * folder; a limited recovery stops after the first row. A database that is absent is skipped.
	 */
	private void writeCsv(Connection database, String fileName, String[] header, String query,
			RecordReader reader) {
		if (database == null) {
			return;
		}
		try (ResultSet rows = database.createStatement().executeQuery(query);
				CSVPrinter printer = new CSVPrinter(Files.newBufferedWriter(
						new File(outputFolder, fileName).toPath(), StandardCharsets.UTF_8), CSVFormat.DEFAULT)) {
			printer.printRecord((Object[]) header);
			int recovered = 0;
			while ((!limited || recovered < 1) && rows.next()) {
				printer.printRecord(reader.read(rows));
				recovered++;
			}
		} catch (Exception ex) {
			succeeded = false;
			ErrorReporter.log("Database corrupted or encrypted. Could not recover " + fileName
					+ ": " + ex.getMessage());
		}
	}

	/**
	 * Copies each media file named in ZWAMEDIAITEM into the Media folder under its own file name;
	 * a file that the backup lacks is skipped, and a limited recovery stops after the first copy.
	 */
	private void recoverMedia(Connection database, String domainPrefix) {
		if (database == null) {
			return;
		}
		File mediaFolder = new File(outputFolder, "Media");
		try (ResultSet rows = database.createStatement().executeQuery(
				"SELECT DISTINCT ZMEDIALOCALPATH AS Media FROM ZWAMEDIAITEM WHERE ZMEDIALOCALPATH IS NOT NULL")) {
			int recovered = 0;
			while ((!limited || recovered < 1) && rows.next()) {
				String mediaName = rows.getString("Media");
				File mediaFile = new File(backupPath
						+ AppSettings.buildPathWithSeparator(LicenseManager.sha1Hex(domainPrefix + mediaName)));
				if (!mediaFile.exists()) {
					ErrorReporter.log("Media file missing from the backup: " + mediaName);
					continue;
				}
				mediaFolder.mkdirs();
				Files.copy(mediaFile.toPath(), new File(mediaFolder, new File(mediaName).getName()).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
				recovered++;
			}
		} catch (Exception ex) {
			succeeded = false;
			ErrorReporter.log("Database corrupted or encrypted."
					+ " Could not recover media items: " + ex.getMessage());
		}
	}

	private static String formatDate(double messageDate) {
		long millis = (long) ((messageDate + MESSAGE_DATE_EPOCH) * 1000);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	/**
	 * Connect to a database on the specified file path.
	 * 
	 * @return the SQLite database connection, or null when there is no file or it can't be opened.
	 */
	private Connection openDatabase(String filePath) {
		if (filePath == null) {
			return null;
		}
		try {
			Class.forName("org.sqlite.JDBC");
			return DriverManager.getConnection("jdbc:sqlite:" + filePath);
		} catch (Exception ex) {
			succeeded = false;
			ErrorReporter.log("Could not connect to the database."
					+ " iPhone Database corrupted or encrypted.");
		}
		return null;
	}

	static void closeDatabase(Connection connection) {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception ex) {
		}
	}
}
