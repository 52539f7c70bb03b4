/*
 * Runs as a thread that serves one client at a time on the request port, reading requests ended by
 * char 255. Each request is opened in a browser, either as the given http URL or as a generated
 * local page. The request's XML then goes to the first connection on the answer port, and the
 * reply read from a second connection is returned to the client, again ended by 255. stopRunning
 * ends the loop, and an optional listener receives progress and log text.
 */
package nl.quarara.util.socket.requestdispatcher;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class RequestDispatcher extends Thread {

	/**
	 * Written as the single byte 0xFF, which ISO-8859-1 reads back as char 255.
	 */
	public static final char EOT = (char) 255;

	private static final String STOP_SOCKET_SERVER = "Manual stop request received!";

	/**
	 * Volatile because stopRunning clears it from another thread while run loops on it.
	 */
	volatile boolean handleRequests = true;

	String userId = null;
	String password = null;
	String responseHost = null;
	String requestEnhancementEncoded = null;
	String codeBase = "";

	ServerSocket serverSocket = null;
	Socket clientSocket = null;
	PrintStream outputStream = null;
	DataInputStream inputStream = null;

	RequestDispatcherListener listener = null;

	int requestPort = 2000;
	int answerPort = 2001;

	public RequestDispatcher(String userId, String password) throws Exception {
		initialize(userId, password);
	}

	public RequestDispatcher(String userId, String password, int requestPort) throws Exception {
		this.requestPort = requestPort;
		initialize(userId, password);
	}

	public RequestDispatcher(String userId, String password, int requestPort, int answerPort)
			throws Exception {
		this.requestPort = requestPort;
		this.answerPort = answerPort;
		initialize(userId, password);
	}

	private void initialize(String userId, String password) throws Exception {
		this.userId = userId;
		this.password = password;
		// The generated page and the encoded request tell the applet to connect back to this
		// address; a failed lookup makes the constructor throw.
		responseHost = InetAddress.getLocalHost().getHostAddress();

	}

	public void run() {
		try {
			serverSocket = new ServerSocket(requestPort);
			if (listener != null) {
				listener.started();
			}
			// Blocks until the first client connects; a later client is accepted only after
			// reading from the current one fails.
			startPortListener();
			while (handleRequests) {
				handleRequest();
			}
		} catch (Exception e) {
			error(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Waits for client of the serversocket and reads the postRequest
	 */
	private void handleRequest() throws Exception {
		try {
			String request = getRequest();
			// Splits at the first "requestData=": part 1 keeps everything up to and including the
			// marker, and the rest is the XML. Without the marker, indexOf gives -1, so both cuts
			// fall at index 11, and a shorter request throws and is answered with "Error=...".
			String requestPart1 =
					request.substring(0, request.indexOf("requestData=") + "requestData=".length());
			String xml =
					request.substring(
							request.indexOf("requestData=") + "requestData=".length());
			show("Request: " + request);
				// An http request is opened as given, with its requestData replaced by an encoded
				// ExternalRequest; any other text is shown on a generated page.
				if (request.startsWith("http")) {
					request = enhanceRequest(requestPart1);

					reply(getAnswer(request, xml).toString());
				} else {
					if (request.startsWith(STOP_SOCKET_SERVER)) {
						// Returning lets run re-check handleRequests, which stopRunning cleared
						// before sending this message; no reply is sent.
						return;
					} else {
						request = createPage("Request ", request);
						reply(getAnswer(request, xml).toString());
					}
				}

		} catch (Exception e) {
			e.printStackTrace();
			// The error is sent back as the reply, so one bad request doesn't end the loop.
			reply("Error=" + e.getMessage());
		}
	}

	/**
	 * Loads the request URL and waits for the Applet to send back the HTTP
	 * reply. The applet is placed in the page by createPage();
	 */
	private String getAnswer(String request, String xml) throws Exception {
		ServerSocket browserServerSocket = null;
		Socket browserSocket = null;

		// The browser this starts may run on until it is closed: it is not waited for.
		BrowserLauncher.displayURL(request);
		if (listener != null)
			listener.startWaitForReply();

		try {
			// now the applet is running, send request to the applet
			browserServerSocket = new ServerSocket(getAnswerPort());
			browserSocket = browserServerSocket.accept();
			DataOutputStream outputStream =
					new DataOutputStream(browserSocket.getOutputStream());
			outputStream.writeBytes(xml.trim()+EOT);
			outputStream.flush();

			//
			// Reopen the answer port and wait for the reply of the applet
			//	
			browserServerSocket.close();
			browserServerSocket = new ServerSocket(getAnswerPort());
			browserSocket = browserServerSocket.accept();
			DataInputStream browserInputStream =
					new DataInputStream(browserSocket.getInputStream());
			// A sender that closes without a 255 still yields its whole text, because reading also
			// stops at end of stream.
			String answer = readInputStream(browserInputStream);
			browserInputStream.close();
			outputStream.close();
			browserServerSocket.close();
			if (listener != null)
				listener.replyReceived();
			return answer;
		} finally {
			if (browserSocket != null)
				browserSocket.close();
			if (browserServerSocket != null)
				browserServerSocket.close();
		}
	}

	private void startPortListener() throws Exception {
		clientSocket = serverSocket.accept();
		outputStream = new PrintStream(clientSocket.getOutputStream(), false, "ISO-8859-1");
		inputStream = new DataInputStream(clientSocket.getInputStream());
	}

	private String getRequest() throws Exception {
		try {
			return readInputStream(inputStream);
		} catch (Exception e) {
			// A read failure, such as a disconnect or stopRunning closing the socket, switches to
			// the next client and retries.
			clientSocket.close();
			startPortListener();
			return getRequest();
		}
	}

	private void reply(String data) throws Exception {
		show("Answer :" + data);
		outputStream.print(data.trim()+EOT);
		outputStream.flush();
	}

	/**
	 * Aborts current clientWait by initializing the socket communication, as
	 * long as it runs on the spesific port to request answer from the client
	 */
	public void abortCurrentClientWait(String abortMessage) {
		try {
			// Sent without a 255; the reader in getAnswer stops at end of stream instead.
			sendRequestAnswer(abortMessage,responseHost, answerPort);
		} catch (Exception e) {
			e.printStackTrace();
			show("Error during abort request!");
		}

	}

	/**
	 * Reads the answer up to the EOT character and returns it.
	 */
	public static String readInputStream(DataInputStream inputStream) throws Exception {

		StringBuffer answer = new StringBuffer();
		// now get answer
		int bufferSize = 300;
		byte[] b = new byte[bufferSize];
		int bytesRead = inputStream.read(b);
		int lastChar = 0;
		while (bytesRead == -1) {
			Thread.currentThread().wait(100);
			bytesRead = inputStream.read(b);
		}
		// Chunks of up to 300 bytes are decoded one char per byte. The end is seen only when 255
		// is the last byte of a read: "abc" followed by 255 in one read returns "abc", but a 255
		// in mid-chunk is kept and reading goes on.
		while (bytesRead != -1) {
			String s = new String(b, 0, bytesRead, "ISO-8859-1");
			answer.append(s);
			lastChar = answer.length() - 1;
			if (answer.charAt(lastChar) == EOT) {
				return answer.substring(0, lastChar);
			}
			bytesRead = inputStream.read(b);
		}
		return answer.toString();
	}

	private String createPage(String label, String request) throws Exception {
		StringBuffer sb = new StringBuffer();
		// & is replaced first so the entities added for < and > are not escaped again.
		sb.append(label
				+ ": "
				+ request.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				+ " <INPUT NAME=\"text1\" TYPE=Text>\n");
		sb.append(
				"<INPUT NAME=\"submit\" TYPE=Button VALUE=\"Send\" "
						+ "onClick=\"sendData(form.text1.value)\">\n");
		return createPage(sb.toString());
	}

	/**
	 * Writes a html file that will properly handle the return reply to the
	 * applet.
	 */
	private String createPage(String dynamicContent) throws Exception {
		// Overwritten on each request in the working directory; the absolute path returned here is
		// opened as the URL.
		String fName = "start.html";
		File f = new File(fName);
		FileWriter fos = new FileWriter(f);
		fos.write("<HTML><HEAD><TITLE>Fac socket server</TITLE></HEAD>\n");
		fos.write("<SCRIPT LANGUAGE=\"JavaScript\" ID=\"Ex1\">\n");
		fos.write("<!--\n");
		fos.write("function sendData(data) {\n");
		// The applet sends the typed text to this host's answer port, where getAnswer is waiting,
		// and then the window closes.
		fos.write("    document.sokApp.send(data,\"" + responseHost + "\"," + answerPort + ");\n ");
		fos.write("    window.opener=null;\n");
		fos.write("    window.close();\n");
		fos.write("}\n");
		fos.write("function checkClose() {\n");
		fos.write(
				"     // document.sokApp.send(\"checkClose\",\""
						+ responseHost
						+ "\","
						+ answerPort
						+ ");\n ");
		fos.write(" //   if (self.closed) {\n ");
		// On unload, which includes the close done by sendData, the page also sends AUTO_REPLY to
		// the answer port.
		fos.write(
				"      document.sokApp.send(\"AUTO_REPLY\",\""
						+ responseHost
						+ "\","
						+ answerPort
						+ ");\n ");
		fos.write(" //   }\n");
		fos.write("}\n");
		fos.write("//-->\n");
		fos.write("</SCRIPT>\n");
		fos.write("\n");
		fos.write("</HEAD>\n ");
		fos.write("<BODY  onunload=\"checkClose()\" Bgcolor= \"#FFFBE7\">\n ");
		fos.write("<FORM>\n");
		fos.write(dynamicContent);
		String archive = "";
		String theCodeBase = "";
		// With a blank codeBase the applet loads from RequestDispatcher.jar; otherwise only the
		// codeBase attribute is written.
		if (codeBase.trim().equals("")) {
			archive =
					" ARCHIVE = 'RequestDispatcher.jar' ";
		} else {
			theCodeBase = " codeBase = '" + codeBase + "' ";
		}
		fos.write("<applet "
				+ theCodeBase
				+ " code=\"nl.quarara.util.socket.requestdispatcher.RequestDispatcherAnswerApplet\" name=sokApp MAYSCRIPT "
				+ archive
				+ " WIDTH = \"100%\" HEIGHT = \"10%\">\n");
		fos.write("</applet>\n");
		fos.write("</FORM>\n");
		fos.write("</BODY>\n");
		fos.write("</HTML>\n");
		fos.flush();
		fos.close();
		return f.getAbsolutePath();
	}

	/**
	 * Sends answer to remote server socket in the form of a character array so
	 * the client can be a browser.
	 */
	public static void sendRequestAnswer(String text, String host, int port)
			throws Exception {
		if (host == null || host.trim().equals("")) {
			host = "localhost";
		}
		Socket socket = new Socket(host, port);
		DataOutputStream outputStream = new DataOutputStream(socket.getOutputStream());
		if (socket == null || outputStream == null) {
			throw new Exception("Socket Initialisation error");
		}
		outputStream.writeBytes(text);
		outputStream.close();
		socket.close();
	}

	public int getAnswerPort() {
		return answerPort;
	}

	public int getRequestPort() {
		return requestPort;
	}

	/**
	 * Encodes the ExternalRequest, which is delivered as a
	 * parameter using the 'requestData' field.
	 */
	private String enhanceRequest(String request) throws Exception {
		StringBuffer sb = new StringBuffer();
		StringTokenizer st = new StringTokenizer(request, "?&", true);
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			int indexOfEquals = token.indexOf('=');
			// The key match ignores case, and the whole token, including any value, is replaced.
			if (indexOfEquals != -1 && token.substring(0, indexOfEquals).toLowerCase().equals("requestdata")) {
				sb.append(new ExternalRequest(userId, password, responseHost, answerPort, "").encode());
			} else {
				sb.append(token);
			}
		}
		return sb.toString();
	}

	private void show(String text) {
		if (listener == null) {
			System.out.println(text);
		} else {
			listener.log(text);
		}
	}

	private void error(String text) {
		if (listener == null) {
			System.out.println(text);
		} else {
			listener.socketError(text);
		}
	}

	public void setListener(RequestDispatcherListener listener) {
		this.listener = listener;
	}

	/**
	 * Stops the request dispatcher (runs as thread).
	 */
	public void stopRunning() {
		// Order matters while run waits for a request. The flag is cleared first, and closing the
		// client makes the read fail, so getRequest accepts the connection made below. The stop
		// message becomes the next request, handleRequest returns, and run exits.
		handleRequests = false;
		try {
			// Ends the wait for the current client's next request.
			if (clientSocket != null)
				clientSocket.close();
			Socket socket = new Socket(responseHost, requestPort);
			if (socket == null) {
				throw new Exception("Initialisation error in RequestDispatcherTester");
			}
			DataOutputStream outputStream =
					new DataOutputStream(socket.getOutputStream());

			outputStream.writeBytes(STOP_SOCKET_SERVER+EOT);
			outputStream.flush();
			socket.close();
			if (listener != null) {
				// Called once the message is sent, which may be before run has actually exited.
				listener.stopped();
			}
		} catch (UnknownHostException e) {
			show("Can't connect to host to stop:" + responseHost);
			e.printStackTrace();
		} catch (IOException e) {
			show("Couldn't get I/O for the connection to: " + responseHost);
			e.printStackTrace();
		} catch (Exception e) {
			show("Error while stopping requestDispatcher: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public String getCodeBase() {
		return codeBase;
	}

	public void setCodeBase(String codeBase) {
		this.codeBase = codeBase;
	}

}
