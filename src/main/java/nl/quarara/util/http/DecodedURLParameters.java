/*
 * Carries a subclass's string payload through a URL parameter and back. encode prefixes an
 * Adler-32 checksum and a ';', scrambles the result and URL-encodes it under the name dURLp.
 * decode reverses these steps and rejects input whose checksum does not match. Subclasses supply
 * the payload through getEncodeData and receive it through setDecodeData, after which validate
 * runs. decode2 differs from decode only in unscrambling with Scrambler2.
 */
package nl.quarara.util.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

import nl.quarara.util.Scrambler;
import nl.quarara.util.Scrambler2;

public abstract class DecodedURLParameters implements Serializable {

	public static String PARM_UTF_8 = "UTF-8";
	public static String PARAMETER_ID = "dURLp";
	private static int scrambleRounds = 1;

	public static String SEPERATOR = ";";

	protected void decode(String codedParameters) throws ClassNotFoundException, IOException,
			CorruptParameterException {

		// Expects just the parameter value; nothing here strips the "dURLp=" prefix that encode
		// prepends.
		String unscrambledString = URLDecoder.decode(codedParameters, PARM_UTF_8);
		for (int i = 0; i < scrambleRounds; i++) {
			unscrambledString = Scrambler.unscramble(unscrambledString);
		}
		if (unscrambledString.indexOf(SEPERATOR) == -1)
			throw new CorruptParameterException("DecodedURLParameters::decode - Checksum failed!!");
		// Only the first ';' splits, so the payload itself may contain ';'; "6422626;a" gives
		// checksum 6422626 and data "a".
		String chk = unscrambledString.substring(0, unscrambledString.indexOf(SEPERATOR));
		long checksum = -1;
		try {
			checksum = Long.parseLong(chk);
		} catch (NumberFormatException e) {
			throw new CorruptParameterException("DecodedURLParameters::decode - Checksum failed!!");
		}
		String data = unscrambledString.substring(unscrambledString.indexOf(SEPERATOR) + 1);
		// The Adler-32 of "a" is 98 * 65536 + 98 = 6422626, so "6422626;a" passes and any other
		// number throws.
		if (checksum != calculateChecksum(data)) {
			throw new CorruptParameterException("DecodedURLParameters::decode - Checksum failed!!");
		}
		// setDecodeData runs before validate, so validate can check the fields it has just filled.
		setDecodeData(data);
		validate();
	}
	protected void decode2(String codedParameters) throws ClassNotFoundException, IOException,
			CorruptParameterException {

		String unscrambledString = URLDecoder.decode(codedParameters, PARM_UTF_8);
		for (int i = 0; i < scrambleRounds; i++) {
			unscrambledString = Scrambler2.unscramble(unscrambledString);
		}
		if (unscrambledString.indexOf(SEPERATOR) == -1)
			throw new CorruptParameterException("DecodedURLParameters::decode - Checksum failed!!");
		String chk = unscrambledString.substring(0, unscrambledString.indexOf(SEPERATOR));
		long checksum = -1;
		try {
			checksum = Long.parseLong(chk);
		} catch (NumberFormatException e) {
			throw new CorruptParameterException("DecodedURLParameters::decode - Checksum failed!!");
		}
		String data = unscrambledString.substring(unscrambledString.indexOf(SEPERATOR) + 1);
		if (checksum != calculateChecksum(data)) {
			throw new CorruptParameterException("DecodedURLParameters::decode - Checksum failed!!");
		}
		setDecodeData(data);
		validate();
	}

	public String encode() throws IOException {

		String data = getEncodeData();

		long checksum = calculateChecksum(data);

		data = new StringBuffer(String.valueOf(checksum)).append(SEPERATOR).append(data).toString();
		for (int i = 0; i < scrambleRounds; i++) {
			data = Scrambler.scramble(data);
		}
		return new StringBuffer(String.valueOf(PARAMETER_ID)).append("=")
				.append(URLEncoder.encode(data, PARM_UTF_8)).toString();
	}

	/**
	 * Builds the same scrambled string as encode, but skips the URL-encoding and the "dURLp="
	 * name.
	 */
	public String encodeSimple() throws IOException {

		String data = getEncodeData();

		long checksum = calculateChecksum(data);

		data = new StringBuffer(String.valueOf(checksum)).append(SEPERATOR).append(data).toString();
		for (int i = 0; i < scrambleRounds; i++) {
			data = Scrambler.scramble(data);
		}
		return data;
	}

	private long calculateChecksum(String data) throws IOException {
		Adler32 adler32 = new Adler32();
		// getBytes uses the platform default charset, so encoder and decoder must share it for
		// non-ASCII payloads to match.
		CheckedInputStream cis = new CheckedInputStream(new ByteArrayInputStream(data.getBytes()),
				adler32);
		// Reading to the end feeds every byte into the checksum, whose 32-bit value is never
		// negative.
		while (cis.read() != -1)
			;
		return cis.getChecksum().getValue();
	}

	protected abstract void validate() throws CorruptParameterException;

	protected abstract String getEncodeData();

	protected abstract void setDecodeData(String decodedData);
}
