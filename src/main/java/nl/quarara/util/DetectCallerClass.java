package nl.quarara.util;

/**
 * Tells who called: the AS400ConnectionManager keeps this text with each lease while debug is on.
 */
public class DetectCallerClass {

	private static final String LINESEPARATOR =
		System.getProperty("line.separator");

	/**
	 * Returns the call stack of the method that called this one, a frame a line.
	 */
	public static String detectCaller() {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		StringBuffer sb = new StringBuffer();
		// Starts at 1 to leave out detectCaller's own frame.
		for (int i = 1; i < stack.length; i++) {
			// Each frame begins with a line break, so the text does too, like a printed trace.
			sb.append(LINESEPARATOR).append("\tat ").append(stack[i]);
		}
		return sb.toString();
	}
}
