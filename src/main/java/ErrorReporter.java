import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class that enables logging errors with time stamp into log file.
 */
public final class ErrorReporter {
	
	private static String logPath = "./log.txt";
    
    static {
        new ErrorReporter();
    }
	
	private ErrorReporter(){
		String userFolderPath = System.getProperty("user.home");
		if (!AppSettings.isWindows()) {
			File homeFolder = new File(userFolderPath
					+ "/Library/Application Support/AcmeSoft/"
					+ "WhatsAppExtractor");
			boolean homeFolderCreated = false;
			if(!homeFolder.exists()) {
				homeFolderCreated = homeFolder.mkdirs();
			} else {
				homeFolderCreated = true;
			}
			if (homeFolderCreated) {
				logPath = homeFolder + "/log.txt";
			}
		}
	}

	/**
	 * Method that adds the error message into log file with time stamp.
	 * @param errorMessage String containing error message to be saved.
	 */
	protected static void log(final String errorMessage) {
		try {
			FileWriter output = new FileWriter(logPath, true);
			SimpleDateFormat ft = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String logLine = AppSettings.lineSeparator + ft.format(new Date())
					+ " | " + errorMessage + AppSettings.lineSeparator;
			output.write(logLine);
			output.flush();
			output.close();
		} catch (Exception ex) {
		}
	}
}
