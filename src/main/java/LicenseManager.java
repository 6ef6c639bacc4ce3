/*
 * Checks and records a license tied to this machine. activateLicense rotates the supplied key left
 * by one character and hashes it with secretKey and AppSettings.computeDeviceId(). It accepts the
 * activation key only if it matches the Base64 of an interleaved SHA-1/MD5 string, then writes a
 * four-line file. hasValidLicense later re-reads that file through validateLicenseFile. Call
 * initLicensePath first, since both methods read licenseFile when they run.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Formatter;

import org.apache.commons.codec.binary.Base64;

public final class LicenseManager
{
	private static String partOne;
	private static String partTwo;
	private static String partThree;
	
	/**
	 * This block sits above secretKey, so Java runs it first; otherwise partOne to partThree would
	 * still be null and secretKey would contain the text null.
	 */
	static
	{
		partOne = AppSettings.encodedC+"" + AppSettings.encodedD+"" + AppSettings.encodedE+AppSettings.encodedF;
		partTwo = AppSettings.encodedG+""+AppSettings.encodedH+AppSettings.encodedI+AppSettings.encodedJ;
		partThree = AppSettings.encodedK+""+AppSettings.encodedL;
	}
	
	protected final static String secretKey = partOne+partTwo+partThree+"LICENSE_SALT_PLACEHOLDER";
	
	/**
	 * Path relative to the working directory; initLicensePath may replace it.
	 */
	private static String licenseFile = "./license.txt";
	private static String userHome = System.getProperty("user.home");
	
	/**
	 * On Windows the default path stays. Elsewhere the folder is created when missing, and if
	 * mkdirs fails, licenseFile keeps its default.
	 */
	protected static void initLicensePath()
	{
		if(AppSettings.isWindows())
			return;

		File f = null;
		boolean wr = false;
		
		if(!(f = new File(userHome+"/Library/Application Support/SampleVendor/WhatsAppExtractor")).exists())
			wr = f.mkdirs();
		else 
			wr = true;

		if(wr)
			licenseFile = f+"/license.txt";
	}
	
	protected static boolean hasValidLicense()
	{
		boolean valid = false;
		File f = null;

		if((f = new File(licenseFile)).exists())
		{
			valid = validateLicenseFile();
		}
		
		return valid;
	}
	
	/**
	 * Lines two to four each add one to total or end the check with false, so a file with fewer
	 * than four lines fails. Lines after the fourth are ignored. Any exception returns false,
	 * including the one an empty first line causes at activationKeyArray[0].
	 */
	private static boolean validateLicenseFile()
	{
		boolean valid = false;
		int numberOfActivationLine = 0; 
		int total = 0;
		
		try 
		{
			FileInputStream fstream = new FileInputStream(licenseFile);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine, encrytpedLicense = "";
			
			while((strLine = br.readLine()) != null)  
			{
				numberOfActivationLine++;

				if(numberOfActivationLine == 1)
				{
					encrytpedLicense = strLine;
				}
				else if(numberOfActivationLine == 2)
				{
					String salt = strLine;

					if(AppSettings.verifyIdHash(salt))
					{
						total++;
					}
					else return false;
				}
				else if(numberOfActivationLine == 3)
				{
					String salt = strLine;
					
					if(AppSettings.verifyIdHashWithSeparator(salt))
					{
						total++;
					}
					else return false;
				}
				else if(numberOfActivationLine == 4)
				{
					String activationKey = strLine;
					
					// Line one is rotated left by one character, as in activateLicense, before it
					// is compared with line four.
					char[] activationKeyArray = new char[encrytpedLicense.toCharArray().length];
					System.arraycopy(encrytpedLicense.toCharArray(), 0, activationKeyArray, 0, encrytpedLicense.toCharArray().length);
					
					char temp = activationKeyArray[0];
					
					for(int i = 1; i < activationKeyArray.length; i++) 
					{
						activationKeyArray[i - 1] = activationKeyArray[i];
					}

					activationKeyArray[activationKeyArray.length - 1] = temp;
					
					StringBuffer sb = new StringBuffer();
					
					for(char c : activationKeyArray)
						sb.append(c);
						
					encrytpedLicense = sb.toString();

					if(!AppSettings.verifyDeviceId(activationKey, encrytpedLicense))
						return false;
					else total++;
				}
				
			}

			if(total == 3)
			{
				valid = true;
			}
		}
		catch(Exception e) { return false; }

		return valid;
	}
	
	/**
	 * Returns false without writing when the keys differ. An empty license key throws at
	 * lkArray[0], and nothing here catches it.
	 */
	protected static boolean activateLicense(String encrpytedLicenseKey, String activationKey)
	{
		boolean valid = false;

		char[] lkArray = new char[encrpytedLicenseKey.toCharArray().length];
		System.arraycopy(encrpytedLicenseKey.toCharArray(), 0, lkArray, 0, encrpytedLicenseKey.toCharArray().length);
		
		// Example: ABCD becomes BCDA.
		char tmp = lkArray[0];
		
		for(int i = 1; i < lkArray.length; i++) 
		{
			lkArray[i - 1] = lkArray[i];
		}

		lkArray[lkArray.length - 1] = tmp;
		
		// key rotated left by one character
		StringBuffer sb = new StringBuffer();
		
		for(char c : lkArray)
			sb.append(c);
		
		String rotatedKey = sb.toString();
		String hashSource = rotatedKey+secretKey+AppSettings.computeDeviceId();
		
		String sha1 = sha1Hex(hashSource);
		String md5 = md5Hex(hashSource);
		String key = "";
		boolean stateO = true;
		
		// Builds 31 characters: odd i take sha1 at index i-1 and even i take md5 at index i-1, so
		// indices 0, 2, …, 30 come from SHA-1 and 1, 3, …, 29 from MD5.
		for(int i = 1; i < 32; i++)
		{
			if(stateO) { stateO = false; key += sha1.charAt(i-1); }
			else { stateO = true; key += md5.charAt(i-1); }
		}
		
		key = key.toUpperCase();
		
		// 31 ASCII bytes encode to 44 Base64 characters, and the match below ignores case.
		byte[] keyArray = Base64.encodeBase64(key.getBytes());
		String result = new String(keyArray);
		
		if(result.equalsIgnoreCase(activationKey))
		{
			valid = true;

			// The key is stored unrotated, followed by three hashes that validateLicenseFile
			// checks in this order.
			String fileContent = encrpytedLicenseKey+AppSettings.lineSeparator+
					combinedHash(AppSettings.computeDeviceId())+AppSettings.lineSeparator+
					combinedHash(AppSettings.computeDeviceId()+secretKey)+AppSettings.lineSeparator+
					combinedHash(result);
		
			try 
			{
				// Passing false overwrites any earlier file. Write errors are ignored, so the
				// return value depends only on the key match.
				FileWriter fstream = new FileWriter(licenseFile, false);
				BufferedWriter out = new BufferedWriter(fstream);
				out.write(fileContent);
				out.close();
			}
			catch (Exception e) {}
		}
		
		return valid;
	}
	
	/**
	 * Uses the same interleaving as activateLicense but skips upper-casing. Returns an empty
	 * string if any step throws.
	 */
	protected static String combinedHash(String sourceKey)
	{
		String aux = "", combinedHash = "";
		
		try
		{
			byte[] b = sourceKey.getBytes("UTF-8");

			MessageDigest ms5 = MessageDigest.getInstance("MD5"); 
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			
			String md5 = toHex(ms5.digest(b));
			aux = toHex(sha.digest(b));
			
			boolean stateO = true;
			
			for(int i = 1; i < 32; i++)
			{
				if(stateO)
				{
					stateO = false;
					combinedHash = combinedHash+aux.substring(i-1, i);
				}
				else
				{
					stateO = true;
					combinedHash = combinedHash+md5.substring(i-1, i);
				}
			}
			
			byte[] byteArray = Base64.encodeBase64(combinedHash.getBytes());
			
			combinedHash = new String(byteArray);
		}
		catch(Exception e) {}

		return combinedHash;
	}
	
	protected static String md5Hex(String parameters)
	{
		String result = "";
		
		try
		{
			byte[] b = parameters.getBytes("UTF-8");

			MessageDigest ms5 = MessageDigest.getInstance("MD5"); 
			result = toHex(ms5.digest(b));
		}
		catch(Exception e) {}
		
		return result;
	}
	
	protected static String sha1Hex(String parameters)
	{
		String result = "";
		
		try
		{
			byte[] b = parameters.getBytes("UTF-8");
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			result = toHex(sha.digest(b));	
		}
		catch(Exception e) {}
		
		return result;
	}
	
	/**
	 * Each byte becomes two lowercase hex digits, so MD5 yields 32 characters and SHA-1 yields 40,
	 * enough for index 30.
	 */
	private static String toHex(byte[] bytes) 
	{
        Formatter formatter = new Formatter();

        for(byte b : bytes) 
        {
            formatter.format("%02x", b);
        }

        return formatter.toString();
    }
}
