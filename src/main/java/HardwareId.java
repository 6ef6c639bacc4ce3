/*
 * Reads the Windows machine's hardware UUID once per run with wmic, then caches the result;
 * AppSettings appends it to the C drive serial to make the machine id.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class HardwareId {
	
	
	private static String hardwareId = "false";
	
	
	protected static String getHardwareId() {
		// The text false marks an empty cache, so wmic runs only once.
		if (!hardwareId.equalsIgnoreCase("false")) return hardwareId;
		hardwareId = queryHardwareUuid();
		return hardwareId;
	}
	
	
	private static String queryHardwareUuid() {
		String uuid = "";
		try {
			Process p = Runtime.getRuntime().exec(new String[] {"wmic", "csproduct", "get", "UUID"});
			// wmic waits for its input to close before it answers
			p.getOutputStream().close();
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				// The first line is the UUID column header
				if (line.trim().length() > 0 && !line.trim().equalsIgnoreCase("UUID")) {
					uuid += line.trim();
				}
			}
			input.close();
		}
		catch (Exception e) {
			// An unreadable UUID leaves the id to the drive serial alone
			ErrorReporter.log(e.getMessage());
		}
		return uuid;
	}
}
