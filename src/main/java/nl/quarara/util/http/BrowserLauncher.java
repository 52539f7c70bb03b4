package nl.quarara.util.http;

/**
 * Opens a URL in a browser by running a platform command. The returned Process is the last command
 * started, and it may still be running.
 */
public class BrowserLauncher {

	//
	// The operating systems that this class currently supports
	//
	private static final String WIN_ID = "Windows";
	private static final String MAC_ID = "Mac";

	//
	// The browser commands for Windows and Unix that
	// shall load a URL into the browser window
	//
	private static final String WIN_PATH = "rundll32";
	private static final String WIN_FLAG = "url.dll,FileProtocolHandler";
	private static final String UNIX_PATH = "netscape";
	private static final String UNIX_FLAG = "-remote openURL";

	//
	// Platform ids returned by getPlatform
	//
	private static final int MAC = 0;
	private static final int LINUX = 1;
	private static final int UNIX = 2;
	private static final int WINDOWS = 3;

	/**
	 * Displays a URL in a browser.
	 *
	 * Commands used: Windows:
	 * "rundll32 url.dll,FileProtocolHandler http://..." UNIX: "netscape
	 * -remote openURL(http://...)" UNIX: "netscape http://..."
	 */
	public static Process displayURL(String url) throws Exception {
		// Stays null on the MAC path, so a failure there reports command=null.
		String cmd = null;
		Process process = null;
		try {
			int platform = getPlatform();
			switch (platform) {

				case WINDOWS :
					cmd = WIN_PATH + " " + WIN_FLAG + " " + url;
					String[] winCommandLine = {WIN_PATH, WIN_FLAG, url};
					process = Runtime.getRuntime().exec(winCommandLine);
					break;

				case MAC :
					String[] commandLine = {
							"netscape", url};
					process = Runtime.getRuntime().exec(commandLine);
					break;

				default :
				// Unknown ids share the netscape path. getPlatform here never returns LINUX, so
				// Linux hosts arrive as UNIX.
				case LINUX :
				case UNIX :
					// First attempt to connect to an open instance of the browser.
					cmd =
							UNIX_PATH
							+ " "
							+ UNIX_FLAG
							+ "("
							+ url
							+ ")";
					// Passing an array keeps the URL as one argument without splitting it on
					// spaces; openURL(...) must be a single argument.
					String[] remoteCommandLine = {UNIX_PATH, "-remote", "openURL(" + url + ")"};

					process = Runtime.getRuntime().exec(remoteCommandLine);

					// wait for exit code-- if it's 0 command worked,
					// otherwise we need to start the browser up.
					int exitCode = process.waitFor();
					// A non-zero exit means no running instance took the URL, so a new browser is
					// started with it.
					if (exitCode != 0) {
						// Command failed, start up the browser
						cmd = UNIX_PATH
								+ " "
								+ url;
						String[] startCommandLine = {UNIX_PATH, url};

						process = Runtime.getRuntime().exec(startCommandLine);
					}
			}
			return process;
		} catch (Exception x) {
			//
			// Could not find a browser
			//
			throw new Exception(
					"Could not invoke browser, command=" + cmd + " Caught: " + x.getMessage());
		}
	}

	/**
	 * Returns the id of the platform
	 */
	public static int getPlatform() throws Exception {
		String os = null;
		int platform;

		os = System.getProperty("os.name");
		// Matching is by case-sensitive prefix: "Windows 10" gives WINDOWS, "Mac OS X" gives MAC,
		// and any other name gives UNIX.
		if (os == null)
			throw new Exception("Unknown operating system");
		else if (os.startsWith(WIN_ID))
			platform = WINDOWS;
		else if (os.startsWith(MAC_ID))
			platform = MAC;
		else
			platform = UNIX;
		return platform;
	}

	public static void main(String[] args) {
		try {
			BrowserLauncher.displayURL("www.vendor.example");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}
}
