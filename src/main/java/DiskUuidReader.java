/*
 * Runs "diskutil info /" piped through grep under /bin/sh, takes the value after the first colon
 * of the output and caches it in a static field so later calls skip the process. The string
 * "false" marks both "not yet read" and "read failed"; an IOException returns it without caching,
 * so the next call retries.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Class for reading the Disk Universally Unique Identifier.
 */
public final class DiskUuidReader {

	private static String cachedUuid = "false";

	protected static String readDiskUuid() throws InterruptedException {
		if (!cachedUuid.equalsIgnoreCase("false")) {
			return cachedUuid;
		}
		String command[] = new String[3];
		command[0] = "/bin/sh";
		command[1] = "-c";
		command[2] = "diskutil info / | grep UUID";
		String diskUuid = "false";
		try{
			Process process = Runtime.getRuntime().exec(command);
	        process.waitFor();
	        InputStream stdout = process.getInputStream();
	        BufferedReader reader = new BufferedReader(
	                new InputStreamReader(stdout));

	        String line = "";
	        StringBuilder builder = new StringBuilder();
	        while ((line = reader.readLine()) != null) {
	        	builder.append(line);
	        }
	        diskUuid = builder.toString();
	        String[] uuidArray = diskUuid.split(":");
	        reader.close();
	        // Output lines are joined without separators before splitting, so element 1 is the
	        // text between the first and second colon, e.g. "Volume UUID:   ABC" gives "ABC" after
	        // trim.
	        diskUuid = uuidArray[1].trim().replaceAll("(\\r|\\n)", "");
	        cachedUuid = diskUuid;
	        return cachedUuid;
		}catch(IOException ex){
			diskUuid = "false";
		}
		return diskUuid;
	}
}
