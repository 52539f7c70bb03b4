/*
 * Checks DecodedURLParameters through a subclass whose data is one plain string. encode gives
 * "dURLp=" followed by the coded data, decode restores the data, and a one-character change is
 * refused. It also checks that ExternalRequest decodes only five fields with a numeric port.
 */
package nl.quarara.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import nl.quarara.util.socket.requestdispatcher.ExternalRequest;

import org.junit.Test;

public class DecodedURLParametersTest {

	static class Parameters extends DecodedURLParameters {
		String data;

		Parameters(String data) {
			this.data = data;
		}

		protected String getEncodeData() {
			return data;
		}

		protected void setDecodeData(String decodedData) {
			data = decodedData;
		}

		protected void validate() {
		}
	}

	@Test
	public void decodeGivesBackTheEncodedDataAndRefusesChangedData() throws Exception {
		String encoded = new Parameters("order 42;paid").encode();
		// decode takes only the coded part, so these six characters are cut off first.
		assertEquals("dURLp=", encoded.substring(0, 6));
		Parameters decoded = new Parameters(null);
		decoded.decode(encoded.substring(6));
		assertEquals("order 42;paid", decoded.data);

		// the last data character stands just before the trailing rotation digit
		String simple = new Parameters("order 42;paid").encodeSimple();
		int last = simple.length() - 2;
		// Puts 'a' or 'b', whichever differs from the present character, so the data really
		// changes.
		String changed = simple.substring(0, last) + (simple.charAt(last) == 'a' ? 'b' : 'a') + simple.substring(last + 1);
		try {
			decoded.decode(changed);
			fail("changed data passed the checksum");
		} catch (CorruptParameterException expected) {
		}
	}

	@Test
	public void externalRequestDecodesOnlyWithAllFieldsAndANumericPort() throws Exception {
		ExternalRequest request = new ExternalRequest("user", "secret", "host", 2001, "");
		// Request data holding the separator survives, since the fifth field of the split keeps
		// the rest.
		request.decode(new ExternalRequest("u", "p", "h", 2002, "<a>;</a>").encode().substring(6));
		// The first gives four fields, so userId stays null; the second gives five fields, but
		// parseInt refuses "port".
		String[] corrupt = {"u;p;h;2002", "u;p;h;port;"};
		for (int i = 0; i < corrupt.length; i++) {
			try {
				request.decode(new Parameters(corrupt[i]).encode().substring(6));
				fail(corrupt[i] + " was accepted");
			} catch (CorruptParameterException expected) {
			}
		}
	}
}
