/*
 * Checks that both BrowserLauncher classes, the http one and the socket one, hand a URL to the
 * browser found on PATH, by reading back the line that browser logs last.
 */
package nl.quarara.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * Runs with stubs/ first on PATH: the stand-in browser logs each URL to netscape.log.
 */
public class BrowserLauncherTest {

	@Test
	public void bothLaunchersAskTheBrowserForTheUrl() throws Exception {
		// waitFor lets the browser process finish, so its log line exists before it is read.
		nl.quarara.util.http.BrowserLauncher.displayURL("http://localhost/http").waitFor();
		assertEquals("http://localhost/http", lastLoggedUrl());
		nl.quarara.util.socket.requestdispatcher.BrowserLauncher.displayURL("http://localhost/socket").waitFor();
		assertEquals("http://localhost/socket", lastLoggedUrl());
	}

	/**
	 * Also used by RequestDispatcherTest.
	 */
	public static String lastLoggedUrl() throws Exception {
		List lines = Files.readAllLines(new File("netscape.log").toPath());
		return (String) lines.get(lines.size() - 1);
	}
}
