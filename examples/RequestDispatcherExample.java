import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ConnectException;
import java.net.Socket;

import nl.quarara.util.socket.requestdispatcher.RequestDispatcher;
import nl.quarara.util.socket.requestdispatcher.RequestDispatcherAnswerApplet;

/**
 * One request through the RequestDispatcher. No browser here runs applets, so this program also
 * plays the page's part: it takes the request data and answers through the page's applet.
 */
public class RequestDispatcherExample {

	public static void main(String[] args) throws Exception {
		RequestDispatcher dispatcher = new RequestDispatcher("user", "secret");
		dispatcher.start();

		// the client
		Socket client = connect(dispatcher.getRequestPort());
		// EOT ends the request text; the client keeps its socket open to read the answer on it.
		new DataOutputStream(client.getOutputStream())
				.writeBytes("http://localhost/app?requestData=<hello/>" + RequestDispatcher.EOT);

		// the page: takes the request data, then answers through its applet
		Socket page = connect(dispatcher.getAnswerPort());
		String data = RequestDispatcher.readInputStream(new DataInputStream(page.getInputStream()));
		page.close();
		// After handing over the request data the dispatcher listens on the answer port again; the
		// pause gives it time to do so.
		Thread.sleep(500);
		new RequestDispatcherAnswerApplet().send("<answer to=\"" + data + "\"/>", "localhost",
				dispatcher.getAnswerPort());

		// the client gets the answer
		System.out.println("Answer: "
				+ RequestDispatcher.readInputStream(new DataInputStream(client.getInputStream())));
		client.close();
		dispatcher.stopRunning();
	}

	/**
	 * Tries up to 101 times, 100 ms apart (about ten seconds), since the dispatcher thread may not
	 * listen yet.
	 */
	private static Socket connect(int port) throws Exception {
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
}
