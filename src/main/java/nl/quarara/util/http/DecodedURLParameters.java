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
	private static int shaker = 1;

	public static String SEPERATOR = ";";

	protected void decode(String codedParameters) throws ClassNotFoundException, IOException,
			CorruptParameterException {

		String unscrambledString = URLDecoder.decode(codedParameters, PARM_UTF_8);
		for (int i = 0; i < shaker; i++) {
			unscrambledString = Scrambler.unscramble(unscrambledString);
		}
		if (unscrambledString.indexOf(SEPERATOR) == -1)
			throw new CorruptParameterException("DecodedURLParameters::decode - Checksum failed!!");
		String chk = unscrambledString.substring(0, unscrambledString.indexOf(SEPERATOR));
		long checksum = -1;
		try {
			checksum = new Long(chk).longValue();
		} catch (NumberFormatException e) {
			throw new CorruptParameterException("DecodedURLParameters::decode - Checksum failed!!");
		}
		String x = unscrambledString.substring(unscrambledString.indexOf(SEPERATOR) + 1);
		if (checksum != calculateChecksum(x)) {
			throw new CorruptParameterException("DecodedURLParameters::decode - Checksum failed!!");
		}
		setDecodeData(x);
		validate();
	}
	protected void decode2(String codedParameters) throws ClassNotFoundException, IOException,
			CorruptParameterException {

		String unscrambledString = URLDecoder.decode(codedParameters, PARM_UTF_8);
		for (int i = 0; i < shaker; i++) {
			unscrambledString = Scrambler2.unscramble(unscrambledString);
		}
		if (unscrambledString.indexOf(SEPERATOR) == -1)
			throw new CorruptParameterException("DecodedURLParameters::decode - Checksum failed!!");
		String chk = unscrambledString.substring(0, unscrambledString.indexOf(SEPERATOR));
		long checksum = -1;
		try {
			checksum = new Long(chk).longValue();
		} catch (NumberFormatException e) {
			throw new CorruptParameterException("DecodedURLParameters::decode - Checksum failed!!");
		}
		String x = unscrambledString.substring(unscrambledString.indexOf(SEPERATOR) + 1);
		if (checksum != calculateChecksum(x)) {
			throw new CorruptParameterException("DecodedURLParameters::decode - Checksum failed!!");
		}
		setDecodeData(x);
		validate();
	}

	public String encode() throws IOException {

		String x = getEncodeData();

		long checksum = calculateChecksum(x);

		x = new StringBuffer(String.valueOf(checksum)).append(SEPERATOR).append(x).toString();
		for (int i = 0; i < shaker; i++) {
			x = Scrambler.scramble(x);
		}
		return new StringBuffer(String.valueOf(PARAMETER_ID)).append("=")
				.append(URLEncoder.encode(x, PARM_UTF_8)).toString();
	}

	public String encodeSimple() throws IOException {

		String x = getEncodeData();

		long checksum = calculateChecksum(x);

		x = new StringBuffer(String.valueOf(checksum)).append(SEPERATOR).append(x).toString();
		for (int i = 0; i < shaker; i++) {
			x = Scrambler.scramble(x);
		}
		return x;
	}

	private long calculateChecksum(String x) throws IOException {
		Adler32 adler32 = new Adler32();
		CheckedInputStream cis = new CheckedInputStream(new ByteArrayInputStream(x.getBytes()),
				adler32);
		while (cis.read() != -1)
			;
		long checksum = cis.getChecksum().getValue();
		return checksum;
	}

	protected abstract void validate() throws CorruptParameterException;

	protected abstract String getEncodeData();

	protected abstract void setDecodeData(String decodedData);
}
