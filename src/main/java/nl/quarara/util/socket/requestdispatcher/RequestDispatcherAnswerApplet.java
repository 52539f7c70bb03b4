package nl.quarara.util.socket.requestdispatcher;

import java.applet.Applet;

/**
 * The applet 'sokApp' of the page that the RequestDispatcher writes: the page's script sends the
 * answer through it to the dispatcher's answer port.
 */
public class RequestDispatcherAnswerApplet extends Applet {
	private static final long serialVersionUID = 1L;

	/**
	 * Called from the page's script; sends the answer text to the dispatcher's answer port on
	 * host.
	 */
	public void send(String data, String host, int port) throws Exception {
		RequestDispatcher.sendRequestAnswer(data, host, port);
	}
}
