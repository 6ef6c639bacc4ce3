/*
 * Reads the Windows C drive serial number once per run by running a temporary VBScript through
 * cscript, then caches the result.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

public final class SerialNumberReader {
	
	
	private static String serial = "false";
	
	
	protected static String getSerialNumber() {
		// The text false marks an empty cache, so a real serial is queried only once.
		if (!serial.equalsIgnoreCase("false")) return serial;
		serial = queryDriveSerial("C");
		return serial;
	}
	
	
	private static String queryDriveSerial(final String DRIVE_LETTER) {
		String cmd = "";
		// Use a VBScript to get the drive serial number
		try {
			File file = File.createTempFile("tmp", ".vbs");
		    file.deleteOnExit();
		    FileWriter fw = new java.io.FileWriter(file);

		    String vbs = "Set objFSO = CreateObject(\"Scripting.FileSystemObject\")\n"
		        + "Set colDrives = objFSO.Drives\n"
		        + "Set objDrive = colDrives.item(\""+DRIVE_LETTER+"\")\n"
		        + "Wscript.Echo objDrive.SerialNumber";
		    fw.write(vbs);
		    fw.close();
		    // //NoLogo keeps the cscript banner out of the output, so only the echoed serial is
		    // collected.
		    Process p = Runtime.getRuntime().exec(new String[] {"cscript", "//NoLogo", file.getPath()});
		    BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
		    String line;
		    while ((line = input.readLine()) != null) {
		        cmd += line;
		    }
		    input.close();
		}
		catch (Exception e) {
		    System.out.println("Foo bar " + e);
		    System.exit(1);
		}
		// The whole program exits with status 1 if the script can't be written or run, or if it
		// prints nothing, so callers never receive an empty serial.
		if (cmd.trim().length() > 0) {
		    return cmd.trim();
		}
		else {
		    System.exit(1);
		}
		return cmd.trim();
	}
        
        
}
