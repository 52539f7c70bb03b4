package nl.quarara.util.socket.requestdispatcher;

import java.util.regex.Pattern;

import nl.quarara.util.http.CorruptParameterException;
import nl.quarara.util.http.DecodedURLParameters;

/**
 * The request parameters that the RequestDispatcher hands to the web application in place of
 * 'requestData': who asks, and where the answer must be sent.
 */
public class ExternalRequest extends DecodedURLParameters {
	private static final long serialVersionUID = 1L;

	private String userId = null;
	private String password = null;
	private String responseHost = null;
	private String answerPort = null;
	private String requestData = null;

	public ExternalRequest(String userId, String password, String responseHost, int answerPort,
			String requestData) {
		this.userId = userId;
		this.password = password;
		this.responseHost = responseHost;
		// Kept as text like the other fields; validate checks that it parses.
		this.answerPort = String.valueOf(answerPort);
		this.requestData = requestData;
	}

	protected String getEncodeData() {
		// A null field is written as "null". The request data goes last so that setDecodeData can
		// keep separators in it.
		return new StringBuffer(String.valueOf(userId)).append(SEPERATOR).append(password).append(SEPERATOR)
				.append(responseHost).append(SEPERATOR).append(answerPort).append(SEPERATOR)
				.append(requestData).toString();
	}

	/**
	 * Splits the five fields back; the request data, last, keeps any separator it holds. When a
	 * field is missing, none is set and validate fails.
	 */
	protected void setDecodeData(String decodedData) {
		// With limit 5, a separator inside the request data stays in the fifth field, and an empty
		// last field stays as "".
		String[] fields = decodedData.split(Pattern.quote(SEPERATOR), 5);
		if (fields.length < 5) {
			// A null userId is the only mark validate reads; the other fields keep their earlier
			// values.
			userId = null;
			return;
		}
		userId = fields[0];
		password = fields[1];
		responseHost = fields[2];
		answerPort = fields[3];
		requestData = fields[4];
	}

	protected void validate() throws CorruptParameterException {
		if (userId == null) {
			throw new CorruptParameterException("ExternalRequest::validate - a field is missing!!");
		}
		try {
			Integer.parseInt(answerPort);
		} catch (NumberFormatException e) {
			throw new CorruptParameterException("ExternalRequest::validate - answer port is no number!!");
		}
	}
}
