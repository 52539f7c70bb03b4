/*
 * Checked exception raised when encoded URL parameters fail their format or checksum checks.
 */
package nl.quarara.util.http;

public class CorruptParameterException extends Exception {
	private static final long serialVersionUID = 1L;

	public CorruptParameterException (String msg) {
		super(msg);
	}
}
