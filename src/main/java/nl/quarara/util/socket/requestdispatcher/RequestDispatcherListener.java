/*
 * Callbacks from RequestDispatcher for log text, socket errors, start, stop, and waiting for
 * replies.
 */
package nl.quarara.util.socket.requestdispatcher;

public interface RequestDispatcherListener {

	public void log(String msg);
	public void socketError(String msg);
	public void startWaitForReply();
	public void replyReceived();
	public void started();
	public void stopped();

}
