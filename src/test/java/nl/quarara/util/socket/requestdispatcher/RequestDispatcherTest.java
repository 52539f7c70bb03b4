/*
 * Drives a RequestDispatcher end to end on free local ports. The test acts as the client on the
 * request port and as the page on the answer port, and it records the listener events it receives.
 * Each test starts the dispatcher and connects a client first. The After step closes the client,
 * stops the dispatcher and checks that its thread ends and reports stopped. The cases cover a URL
 * request, a plain question, an abort, an empty answer, stopping with a client still connected and
 * a too-short request.
 */
package nl.quarara.util.socket.requestdispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import nl.quarara.util.BrowserLauncherTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs with stubs/ first on PATH and a display: no browser here runs applets, so the test plays
 * the page's part.
 */
public class RequestDispatcherTest implements RequestDispatcherListener {

	/**
	 * Vector is synchronized, so events added on the dispatcher's thread can be read here by the
	 * test thread.
	 */
	private Vector events = new Vector();
	private int answerPort;
	private RequestDispatcher dispatcher;
	private Socket client;

	@Before
	public void startDispatcherAndClient() throws Exception {
		int requestPort = freePort();
		answerPort = freePort();
		dispatcher = new RequestDispatcher("user", "secret", requestPort, answerPort);
		// Set before start, so the started event is not missed.
		dispatcher.setListener(this);
		dispatcher.start();
		// connect retries, since the dispatcher thread may not have bound the request port yet.
		client = connect(requestPort);
	}

	@After
	public void stopRunningEndsTheThreadOnceTheClientHasGone() throws Exception {
		// The client goes first; stopRunning must then end the thread within the ten-second join.
		client.close();
		dispatcher.stopRunning();
		dispatcher.join(10000);
		assertFalse(dispatcher.isAlive());
		assertTrue(events.contains("stopped"));
	}

	@Test
	public void httpRequestGetsEncodedParametersAndThePageAnswer() throws Exception {
		// A URL request: the page must get the requestData value, and the browser must get the
		// same URL with dURLp= parameters in its place.
		ask("http://localhost/app?requestData=<hello/>");
		assertEquals("<hello/>", pageTakesRequestData());
		pageAnswers("<answer/>");
		assertEquals("<answer/>", answer());
		assertTrue(BrowserLauncherTest.lastLoggedUrl().startsWith("http://localhost/app?dURLp="));
		assertTrue(events.containsAll(java.util.Arrays.asList(new String[] {"started", "startWaitForReply", "replyReceived"})));
	}

	@Test
	public void otherRequestIsWrittenIntoStartPage() throws Exception {
		// A request that is no URL is written HTML-escaped into start.html, and the browser is
		// given that file's path.
		ask("Which colour do you like, if 3 < 4 & 5 > 2?");
		pageTakesRequestData();
		String page = new String(Files.readAllBytes(new File("start.html").toPath()), "ISO-8859-1");
		assertEquals(new File("start.html").getAbsolutePath(), BrowserLauncherTest.lastLoggedUrl());
		assertTrue(page.contains("Which colour do you like, if 3 &lt; 4 &amp; 5 &gt; 2?"));
		assertTrue(page.contains("RequestDispatcherAnswerApplet"));
		// The page's script names the answer port as the last argument of its send call.
		assertTrue(page.contains("\"," + answerPort + ");"));
		pageAnswers("blue");
		assertEquals("blue", answer());
	}

	@Test
	public void abortSendsItsTextAsTheAnswer() throws Exception {
		ask("http://localhost/app?requestData=<hello/>");
		pageTakesRequestData();
		// The page has taken the data but not answered, so the client must get the abort text
		// instead.
		dispatcher.abortCurrentClientWait("aborted");
		assertEquals("aborted", answer());
	}

	@Test
	public void emptyPageAnswerLeavesTheAnswerPortFree() throws Exception {
		ask("http://localhost/app?requestData=<hello/>");
		pageTakesRequestData();
		pageAnswers("");
		answer();
		// Binding the answer port succeeds only if the dispatcher no longer holds it after the
		// empty answer.
		new ServerSocket(answerPort).close();
	}

	@Test
	public void stopRunningEndsTheThreadWhileAClientIsConnected() throws Exception {
		// No request was sent, so the dispatcher is stopped while the set-up client is still
		// connected.
		dispatcher.stopRunning();
		dispatcher.join(10000);
		assertFalse(dispatcher.isAlive());
	}

	@Test
	public void tooShortRequestGetsAnError() throws Exception {
		ask("short");
		assertTrue(answer().startsWith("Error="));
	}

	private void ask(String request) throws Exception {
		DataOutputStream out = new DataOutputStream(client.getOutputStream());
		// EOT ends the request text, since the socket stays open for the answer.
		out.writeBytes(request + RequestDispatcher.EOT);
		out.flush();
	}

	private String answer() throws Exception {
		return RequestDispatcher.readInputStream(new DataInputStream(client.getInputStream()));
	}

	/**
	 * The page's first connection to the answer port gives it the request data; then the
	 * dispatcher listens again for the answer, which a person takes a moment to give.
	 */
	private String pageTakesRequestData() throws Exception {
		Socket page = connect(answerPort);
		String data = RequestDispatcher.readInputStream(new DataInputStream(page.getInputStream()));
		page.close();
		Thread.sleep(500);
		return data;
	}

	private void pageAnswers(String answer) throws Exception {
		RequestDispatcherAnswerApplet applet = new RequestDispatcherAnswerApplet();
		// Retries while the answer port is not listening again, up to 101 tries about 100 ms
		// apart.
		for (int i = 0;; i++) {
			try {
				applet.send(answer, "localhost", answerPort);
				return;
			} catch (ConnectException e) {
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	private static Socket connect(int port) throws Exception {
		// Up to 101 tries about 100 ms apart, roughly ten seconds in all.
		for (int i = 0;; i++) {
			try {
				return new Socket("localhost", port);
			} catch (ConnectException e) {
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port; it is closed again so the dispatcher can bind
		// it.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/**
	 * Log messages are not recorded.
	 */
	public void log(String msg) {
	}

	public void socketError(String msg) {
		events.add("error " + msg);
	}

	public void startWaitForReply() {
		events.add("startWaitForReply");
	}

	public void replyReceived() {
		events.add("replyReceived");
	}

	public void started() {
		events.add("started");
	}

	public void stopped() {
		events.add("stopped");
	}
}
