/**
 * Hands an http or mailto address to the system: open on every system but Windows, and the
 * url.dll protocol handler on Windows.
 */
public final class Browser {

	protected static void open(final String url) {
		try {
			ProcessBuilder processBuilder;
			if (AppSettings.isWindows()) {
				processBuilder = new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url);
			} else {
				processBuilder = new ProcessBuilder("open", url);
			}
			Process process = processBuilder.start();
			process.waitFor();
		} catch (Exception ex) {
			ErrorReporter.log("Could not open " + url + ": " + ex.getMessage());
		}
	}
}
