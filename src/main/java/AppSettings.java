/*
 * Derives a per-machine license id and reads local iOS backup folders for the UI. The id comes
 * from the drive serial and hardware id on Windows, or the disk UUID elsewhere. That value is
 * scrambled, hashed with LicenseManager and cut to 20 characters plus a platform tag.
 * computeDeviceId caches the id in the sid file and reuses a saved id only while it still matches
 * the machine, and the verify methods rebuild the same value to compare with hashes supplied by
 * callers. The backup methods build the MobileSync path, list its folders, read Info.plist and
 * Manifest.plist and fill MainFrame's labels; showBackupDetails sets the iOS 10 flag that
 * buildPathWithSeparator later reads.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringEscapeUtils;

public final class AppSettings {
	
	
	
	/**
	 * Read once at class load from system properties; fileSeparator starts every path built by
	 * buildPathWithSeparator.
	 */
	protected static String lineSeparator = System.getProperty("line.separator");
	protected static String fileSeparator = System.getProperty("file.separator");
	/**
	 * Relative to the working directory until updateSidPath replaces it on non-Windows systems;
	 * updateSidPath must run before computeDeviceId for the replacement to take effect.
	 */
	private static String sidFilePath = "./sid.txt";
	/**
	 * Set by showBackupDetails and read by buildPathWithSeparator, so the last backup shown
	 * decides how later paths are built.
	 */
	private static boolean isIos10OrLater = false;
	/**
	 * Holds the first line of the sid file, uppercased, once loadSavedId finds a tagged line;
	 * while it stays empty, computeDeviceId recomputes the id.
	 */
	private static String cachedId = "";
	/**
	 * Returned with a platform tag, or bare, when hashing or saving the id throws.
	 */
	private static String fallbackId = "Yjc1YmZhMGI3NTRkZTYzNzllNmI0NjR";
	protected static String encodedC = "Bf<>", encodedD = "CRn", encodedE = "w",
			encodedF = "5uc%p", encodedG = "9&e", encodedH = "fM",
			encodedI = "vG+#]Bf<>", encodedJ = "u?@[[M4", encodedK = "u{uT", encodedL = "9<,NP";
	private static String appPrefix = "WA";
	protected static String versionMajor = "10";
	private static String osVersionCode = "10";
	private static String windowsSuffix = "WIN";
	private static String osxSuffix = "OSX";
	// Tags appended to the id: WA10WIN or WA10OSX
	private static String windowsTag = appPrefix+osVersionCode+windowsSuffix;
	private static String osxTag = appPrefix+osVersionCode+osxSuffix;
	private static String userHome = System.getProperty("user.home");
	

	
	
	/**
	 * Only non-Windows systems get a per-user sid file under the user's Library folder; Windows
	 * keeps the working-directory path.
	 */
	protected static void updateSidPath() {
		if (!isWindows()) {
			sidFilePath = userHome + "/Library/Application Support/SampleVendor/WhatsAppExtractor/sid.txt";
		}
	}
	
	
	/**
	 * Returns the saved id when the sid file holds a tagged id matching this machine. Otherwise it
	 * recomputes the id, overwrites the sid file and returns the new id, always uppercased. If
	 * hashing throws, it returns the text Error identifying the computer instead of an id.
	 */
	protected static String computeDeviceId() {
		// SID read from local file can differ in tag!
		// Check if it has same diskUUID/Serial+ as current machine
		// If sid exists, return it
		boolean savedIdExist = loadSavedId();
		if (savedIdExist) {
			String savedId = readSavedId();
			// readSavedId gives the text false when the saved id no longer matches the id derived
			// from the current hardware.
			if (!savedId.equalsIgnoreCase("false")) {
				if (!cachedId.equalsIgnoreCase("")) {
					return savedId;
				}
			}
		}
		// Else compute it
		String valueToHash = "";
		String sid = "";
		try {
			if(isWindows()) {
				valueToHash = SerialNumberReader.getSerialNumber()+
						HardwareId.getHardwareId();
			}
			else {
				valueToHash = DiskUuidReader.readDiskUuid();
			}
			// Alternate characters from the front and from the back
			String valueRev = "";
			// For ABCDEF (j = 6), even indices read from the front and odd ones from j - i: A, F,
			// C, D, E, B gives AFCDEB. Index j - i is only read for odd i, so it never reaches j.
			int i = 0, j = valueToHash.length();
			boolean s = true;
			for (; i < j;) {
			label0:
			    {
					if (s) {
					    s = false;
					    valueRev = valueRev + valueToHash.charAt(i);
					    break label0;
					}
					s = true;
					valueRev = valueRev + valueToHash.charAt(j - i);
				}
			    i++;
			}
			// These steps must stay identical to deriveId's, because isSavedIdValid compares the
			// saved id against deriveId's result.
			sid = LicenseManager.combinedHash(valueRev+LicenseManager.secretKey);
			
		}
		catch (Exception e) {
			ErrorReporter.log(e.getMessage());
			return "Error identifying the computer";
		}
		
		// from sid, write tag before returning
		try {
			File systemFile = null;
			systemFile = new File(sidFilePath);
			systemFile.createNewFile();
			// Opening with false truncates the file, so it always holds just the newest id.
			FileWriter fstream = new FileWriter(systemFile,false);
			BufferedWriter out = new BufferedWriter(fstream);
			// Long hashes are cut to 20 characters before the tag; for example, a 32-character
			// hash becomes its first 20 characters plus WA10WIN, uppercased, 27 characters in all.
			if (sid != null && sid.length() > 20) {
				if(isWindows()) {
					out.write(sid.substring(0, 20).concat(windowsTag).toUpperCase());
					out.close();
					return sid.substring(0, 20).concat(windowsTag).toUpperCase();
				}
				out.write(sid.substring(0, 20).concat(osxTag).toUpperCase());
				out.close();
				return sid.substring(0, 20).concat(osxTag).toUpperCase();
			}
			if(isWindows()) {
				out.write(sid.concat(windowsTag).toUpperCase());
				out.close();
				return sid.concat(windowsTag).toUpperCase();
			}
			out.write(sid.concat(osxTag).toUpperCase());
			out.close();
			return sid.concat(osxTag).toUpperCase();
		}
		catch (Exception e) {
			// Writing failed, so the id is returned without being saved and the next call
			// recomputes it. Otherwise fallbackId with a tag is returned, and bare fallbackId if
			// even that throws.
			try {
				ErrorReporter.log(e.getMessage());
				// Return the tagged id without saving it
				if (sid != null && sid.length() <= 23 && sid.length() > 10) {
					if(isWindows()) {
						return sid.substring(0, 20).concat(windowsTag).toUpperCase();
					}
					return sid.substring(0, 20).concat(osxTag).toUpperCase();
				}
				if(isWindows()) {
					return fallbackId.concat(windowsTag).toUpperCase();
				}
				return fallbackId.concat(osxTag).toUpperCase();
			}
			catch (Exception ee) {
				ErrorReporter.log(ee.getMessage());
				return fallbackId.toUpperCase();
			}
		}
	}
	
	
	/**
	 * Reads only the sid file's first line. A tagged line is cached in cachedId and gives true; an
	 * untagged line empties the file so it is rewritten later. A missing file or any read error
	 * gives false. Only the tag is checked here, and readSavedId checks the hash.
	 */
	private static boolean loadSavedId() {
		boolean idLocated = false;
		try {
			File systemFile = new File(sidFilePath);
			if (systemFile.exists()) {
				FileInputStream in = new FileInputStream(systemFile);
				DataInputStream ds = new DataInputStream(in);
				BufferedReader br = new BufferedReader(new InputStreamReader(ds));
				String lineA = null;
				int lineCount = 0;
				while ((lineA = br.readLine()) != null) {
	        		lineCount++;
	        		// Only the first line holds the id
	        		if (lineCount == 1) {
	        			if (!lineA.toUpperCase().endsWith(osxTag) &&
		    					!lineA.toUpperCase().endsWith(windowsTag)) {
	        				// Delete the content of the file
	        				FileWriter fstream = new FileWriter(systemFile, false);
	        				BufferedWriter out = new BufferedWriter(fstream);
	        				out.write("");
	        				out.close();
	        			}
	        			else {
	        				cachedId = lineA.toUpperCase();
	        				// is acceptable id saved in a local file
	        				idLocated = true;
	        			}
	        			
	        		}
	        	}
				br.close();
				return idLocated;
			}
		}
		catch (Exception e) {
			
		}
		return idLocated;
	}
	
	
	/**
	 * Returns cachedId when it matches the id derived from the current hardware, else the text
	 * false; loadSavedId must run first so that cachedId is filled.
	 */
	private static String readSavedId() {
		String sid = "false";
		try {
			boolean isFileSidEqualCurrentDeviceSid = false;
			isFileSidEqualCurrentDeviceSid = isSavedIdValid(cachedId);
			if (isFileSidEqualCurrentDeviceSid) {
				sid = cachedId;
			}
		}
		catch (Exception e) {
		}
		return sid;
	}
	
	
	/**
	 * Rebuilds the tagged id with deriveId and compares it case-insensitively with the saved one;
	 * gives false if anything throws.
	 */
	private static boolean isSavedIdValid(final String FILE_SID) {
		try {
			String valueToHash = "";
			String sid = "";
			if(isWindows()) {
				valueToHash = SerialNumberReader.getSerialNumber()+
						HardwareId.getHardwareId();
			}
			else {
				valueToHash = DiskUuidReader.readDiskUuid();
			}
			// A combined hardware value of exactly false, in any case, is treated as unreadable,
			// so no id can match.
			if (valueToHash.equalsIgnoreCase("false")) {
				return false;
			}
			sid = deriveId(valueToHash);
			return (FILE_SID.equalsIgnoreCase(sid));
		}
		catch (Exception e) {
			return false;
		}
	}
	
	
	/**
	 * Checks a hash handed in by the caller: it must equal combinedHash of the tagged machine id
	 * from deriveId.
	 */
	protected static boolean verifyIdHash(final String REMOTE_SID) {
		try {
			String valueToHash = "";
			String sid = "";
			if(isWindows()) {
				valueToHash = SerialNumberReader.getSerialNumber()+
						HardwareId.getHardwareId();
			}
			else {
				valueToHash = DiskUuidReader.readDiskUuid();
			}
			if (valueToHash.equalsIgnoreCase("false")) {
				return false;
			}
			sid = deriveId(valueToHash);
			return (REMOTE_SID.equalsIgnoreCase(LicenseManager.combinedHash(sid)));
		}
		catch (Exception e) {
			return false;
		}
	}
	
	
	/**
	 * Works like verifyIdHash, but secretKey is appended to the tagged id before hashing, so the
	 * two methods accept different hashes for the same machine.
	 */
	protected static boolean verifyIdHashWithSeparator(final String REMOTE_SID) {
		try {
			String valueToHash = "";
			String sid = "";
			if(isWindows()) {
				valueToHash = SerialNumberReader.getSerialNumber()+
						HardwareId.getHardwareId();
			}
			else {
				valueToHash = DiskUuidReader.readDiskUuid();
			}
			if (valueToHash.equalsIgnoreCase("false")) {
				return false;
			}
			sid = deriveId(valueToHash)+LicenseManager.secretKey;
			return (REMOTE_SID.equalsIgnoreCase(LicenseManager.combinedHash(sid)));
		}
		catch (Exception e) {
			return false;
		}
	}
	
	
	// Test without saving the tag to the sid file
	// and return hash
	protected static boolean verifyDeviceId(String LOCAL_SID, String purchaseDate) {
		String valueToHash = "";
		String sid = "";
		try {
			if(isWindows()) {
				valueToHash = SerialNumberReader.getSerialNumber()+
						HardwareId.getHardwareId();
			}
			else {
				valueToHash = DiskUuidReader.readDiskUuid();
			}
			if (valueToHash.equalsIgnoreCase("false")) {
				return false;
			}
			// The purchase date salts the id, so a hash made with one date fails for any other
			// date on the same machine.
			sid = buildHashedId(purchaseDate, valueToHash);
			
			if (LOCAL_SID.equalsIgnoreCase(LicenseManager.combinedHash(sid))) {
				return true;
			}
			else {
				return false;
			}
		}
		catch (Exception e) {
			return false;
		}
	}	
	
	
	// Purchase date used to salt the hash
	private static String buildHashedId(final String PURCHASE_DATE, String valueToHash) {
		// Hash Combination Algorithm
		String saltedValue = PURCHASE_DATE+LicenseManager.secretKey+deriveId(valueToHash);
		// The salted value is the purchase date, then secretKey, then the tagged machine id, in
		// that order; changing the order changes every hash.
		String sha1Hash = LicenseManager.sha1Hex(saltedValue);
		String md5Hash = LicenseManager.md5Hex(saltedValue);
		String hash = "";
		// Interleave the characters of both hashes
		
		boolean s = true;
		int i = 1;
		// Positions i = 1 to 31 alternate, odd i from sha1Hash and even i from md5Hash, both at
		// index i - 1: sha1[0], md5[1], sha1[2] and so on up to sha1[30]. That gives 31
		// characters, so both hashes must be at least 31 characters long.
		for (; i < 32;) {
		label0:
		    {
		        if (s) {
		            s = false;
		            hash = hash + sha1Hash.charAt(i - 1);
		            break label0;
		        }
		        s=true;
		        hash = hash + md5Hash.charAt(i - 1);
			}
		    i++;
		}
		
		// Uppercasing before Base64 makes the result independent of the letter case of
		// LicenseManager's hashes; getBytes uses the platform default charset.
		return (new String(Base64.encodeBase64(hash.toUpperCase().getBytes())));
	}
	
	
	/**
	 * Computes the same tagged id as computeDeviceId without touching the sid file: scramble,
	 * append secretKey, hash, keep 20 characters, add the platform tag, uppercase. The preset sid
	 * is only what a failed hash leaves in place.
	 */
	private static String deriveId(String valueToHash) {
		String sid = "Yjc1YmZhMGI3NTRkZTYzNzllNmI0NjRiZDMzYmQ4Mg==";
		try {
			// Alternate characters from the front and from the back
			String valueRev = "";
			int i = 0, j = valueToHash.length();
			boolean s = true;
			for (; i < j;) {
			label0:
			    {
					if (s) {
					    s = false;
					    valueRev = valueRev + valueToHash.charAt(i);
					    break label0;
					}
					s = true;
					valueRev = valueRev + valueToHash.charAt(j - i);
				}
			    i++;
			}
			sid = LicenseManager.combinedHash(valueRev+LicenseManager.secretKey);
		}
		catch (Exception e) {
			try {
				ErrorReporter.log(e.getMessage());
				if (sid.length() <= 23 && sid.length() > 10) {
					if(isWindows()) {
						return sid.substring(0, 20).concat(windowsTag).toUpperCase();
					}
					return sid.substring(0, 20).concat(osxTag).toUpperCase();
				}
				if(isWindows()) {
					return fallbackId.concat(windowsTag).toUpperCase();
				}
				return fallbackId.concat(osxTag).toUpperCase();
			}
			catch (Exception ee) {
				ErrorReporter.log(ee.getMessage());
				return fallbackId.toUpperCase();
			}
		}
		// Hashes of 20 characters or fewer keep their full length before the tag.
		if (sid != null && sid.length() > 20) {
			if(isWindows()) {
				return sid.substring(0, 20).concat(windowsTag).toUpperCase();
			}
			return sid.substring(0, 20).concat(osxTag).toUpperCase();
		}
		if(isWindows()) {
			return sid.concat(windowsTag).toUpperCase();
		}
		return sid.concat(osxTag).toUpperCase();
	}
	
	

	
	
	
	
	/**
	 * Returns the names, not the paths, of the subfolders of the MobileSync backup directory; an
	 * absent or unreadable directory gives an empty array.
	 */
	protected static String[] listBackupFolders() {
		final ArrayList<String> list = new ArrayList<String>();
		String backupDir ="";
		String userHome = System.getProperty("user.home");
		if (isWindows()) {
			String appdata = System.getenv("APPDATA");
			// An APPDATA value containing Data is used directly; otherwise the path is built from
			// user.home, with the XP layout when os.name ends in xp.
			if (appdata != null && appdata.contains("Data")) {
				backupDir = appdata + "\\Apple Computer\\MobileSync\\Backup\\";
			}
			else {
				if (isWindowsXp()) {
					backupDir = userHome+"\\Application Data\\Apple Computer\\MobileSync\\Backup\\";
				}
				else {
					backupDir = userHome+"\\AppData\\Roaming\\Apple Computer\\MobileSync\\Backup\\";
				}
			}
		}
		else {
			backupDir = userHome+"/Library/Application Support/MobileSync/Backup/";
		}
		final File mainDir  = new File(backupDir);
		if (mainDir.exists() || mainDir.isDirectory()) {
			final File[] dir = mainDir.listFiles();
			if (dir != null && dir.length > 0) {
				for (int i=0; i<dir.length; i++) {
					// Each entry is checked again through a path rebuilt from its name, so plain
					// files in the backup directory are skipped.
					final File subFolder = new File(backupDir+dir[i].getName());
					if (subFolder.exists() && subFolder.isDirectory()) {
		    			list.add(dir[i].getName());
		    		}
				}
			}
		}
		return list.toArray(new String[list.size()]);
	}
	
	
	/**
	 * Any os.name containing win, in any case, counts as Windows.
	 */
	protected static boolean isWindows() {
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.indexOf("win") >= 0) return true;
		else return false;
	}
	
	
	private static boolean isWindowsXp() {
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.endsWith("xp")) return true;
		else return false;
	}
	
	
	/**
	 * Builds the root as listBackupFolders does, from APPDATA, user.home and os.name;
	 * getBackupDeviceName appends folder names from listBackupFolders to it.
	 */
	protected static String getBackupRoot() {
		final String userHome = System.getProperty("user.home");
		String backupDirectory;
		if (isWindows()) {
			final String appdata = System.getenv("APPDATA");
			if (appdata != null && appdata.contains("Data")) {
				backupDirectory = appdata + "\\Apple Computer\\MobileSync\\Backup\\";
			}
			else if (isWindowsXp()) {
				backupDirectory = userHome+"\\Application Data\\Apple Computer\\MobileSync\\Backup\\";
			}
			else {
				backupDirectory = userHome+"\\AppData\\Roaming\\Apple Computer\\MobileSync\\Backup\\";
			}
		}
		else {
			backupDirectory = userHome+"/Library/Application Support/MobileSync/Backup/";
		}
		return backupDirectory;
	}
	
	
	/**
	 * Returns the device name followed by the last backup time in parentheses, or the text false
	 * when either plist is missing or Info.plist can't be read. The backup count rises before
	 * parsing, so folders that then fail to parse are counted too.
	 */
	protected static String getBackupDeviceName(final String FOLDER, boolean countBackup) {
		final String backupDir = getBackupRoot();
		final File info = new File(backupDir+FOLDER+"/Info.plist");
		final File manifest = new File(backupDir+FOLDER+"/Manifest.plist");
		if (info.exists() && manifest.exists()) {
			String valueIdentifier = "Device Name";
			String deviceName, lastBackup = "";
			final NSDictionary rootDict;
			try {
				if (countBackup) MainFrame.backupCount++;
				rootDict = (NSDictionary) PropertyListParser.parse(info);
				try {
					// The raw value is kept first, so an unparsable date still shows unformatted;
					// a missing key leaves the parentheses empty.
					lastBackup = rootDict.objectForKey("Last Backup Date").toString();
					final SimpleDateFormat parser = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
					final Date date = parser.parse(rootDict.objectForKey("Last Backup Date").toString());
					lastBackup = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
				}
				catch (Exception e) {
					// Date is not set
				}
				deviceName = rootDict.objectForKey(valueIdentifier).toString();
				}
				catch (Exception ex) {
					return "false";
				}
			return deviceName+" (" +lastBackup+")";
		}
		else {
			return "false";
		}
	}
	
	
	/**
	 * FOLDER is a full backup path here, not a name under getBackupRoot. Each label falls back to
	 * -- on its own; if a plist can't be parsed or Product Version is missing, all labels are
	 * cleared instead.
	 */
	protected static void showBackupDetails(final String FOLDER) {
		final File info = new File(FOLDER+"/Info.plist");
		final File manifest = new File(FOLDER+"/Manifest.plist");
		try {
			final NSDictionary infoDict = (NSDictionary) PropertyListParser.parse(info);
			final NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(manifest);
			// Device name
			try {
				MainFrame.deviceValue.setText(infoDict.objectForKey("Device Name").toString());
			}
			catch (Exception e) {
				MainFrame.deviceValue.setText("--");
			}
					
			// Last backup date
			try {
				final SimpleDateFormat parser = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
				final Date date = parser.parse(infoDict.objectForKey("Last Backup Date").toString());
				final String lastBackup = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
				MainFrame.dateValue.setText(lastBackup);
			}
			catch (Exception e) {
				MainFrame.dateValue.setText("--");
			}

			// Firmware: product version
			try {
				MainFrame.firmwareValue.setText(infoDict.objectForKey("Product Version").toString());
			}
			catch (Exception e) {
				MainFrame.firmwareValue.setText("--");
			}
			// Flag backups of iOS 10 or later
			final String productVersion = infoDict.objectForKey("Product Version").toString();
			// The first two characters decide the flag: 10.3 gives 10 and sets it, while 9.3 gives
			// "9." which parses as 9 and clears it.
			final String majorVersion 
			= infoDict.objectForKey("Product Version").toString().substring(0,2);
			final float versionNumber = Float.parseFloat(majorVersion);
			if (versionNumber >= 10f) isIos10OrLater = true;
			else isIos10OrLater = false;
			
			// IMEI: (iPhone IMEI)
			try {
				MainFrame.imeiValue.setText(infoDict.objectForKey("IMEI").toString());
			}
			catch (Exception e) {
				MainFrame.imeiValue.setText("--");
			}
			// Status: (Encrypted or Unencrypted)
			try {
				// Any IsEncrypted value other than false, in any case, counts as encrypted and
				// turns the label red.
				if (rootDict.objectForKey("IsEncrypted").toString().equalsIgnoreCase("false")) {
					MainFrame.statusValue.setForeground(Color.BLACK);
				}
				else {
					MainFrame.statusValue.setForeground(Color.RED);
				}
				// Append Encrypted or Unencrypted
				MainFrame.statusValue.setText(((rootDict.objectForKey("IsEncrypted").toString().equalsIgnoreCase("false")) ? "Unencrypted" : "Encrypted"));
			}
			catch (Exception e) {
				MainFrame.statusValue.setText("--");
			}
		}
		catch (Exception e) {
			// Reset all attributes previously set
			MainFrame.deviceValue.setText("");
			MainFrame.dateValue.setText("");
			MainFrame.firmwareValue.setText("");
			MainFrame.imeiValue.setText("");
			MainFrame.statusValue.setText("");
		}
	}
	
	
	protected static boolean hasInfoPlist(final String FOLDER) {
		boolean fileFound = false;
		final File info = new File(FOLDER+"/Info.plist");
		if (info.exists()) fileFound = true;
		return fileFound;
	}
	
	
	protected static String escapeJavaString(final String STRING) {
		// Escape java string
		if (STRING != null) return StringEscapeUtils.escapeJava(STRING).trim();
		return "";
	}
	
	
	/**
	 * Joins a name to fileSeparator. With a / separator, ab12cd becomes /ab12cd, or /ab/ab12cd for
	 * iOS 10 or later backups. The result depends on showBackupDetails having set isIos10OrLater
	 * first.
	 */
	protected static String buildPathWithSeparator(final String STRING) {
		String pathResult = fileSeparator+STRING;
		// For iOS 10 or later, prefix the folder named after the first two characters
		if (isIos10OrLater && pathResult != null && !pathResult.equals("")) {
			pathResult = fileSeparator + pathResult.subSequence(1, 3) + pathResult;
		}
		return pathResult;
	}
}
