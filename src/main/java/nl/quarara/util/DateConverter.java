package nl.quarara.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;

/**
 * This class converts a storage format value to a UI format value
 */
public class DateConverter {

	private String uiFormat = "dd-mm-yyyy";
	private String storageFormat = "ddmmyyyy";
	private int day = 0;
	private int month = 0;
	private int year = 0;
	private int smallYear = 0;
	private int century = 0;

	public DateConverter() {
	}

	public DateConverter(String uiFormatString, String storageFormatString) {
		setUIFormatString(uiFormatString);
		setStorageFormatString(storageFormatString);
	}

	/**
	 * Set new UI format String
	 */
	public synchronized void setUIFormatString(final String formatString) {
		uiFormat = formatString;
	}

	/**
	 * Get currenct UI format String
	 */
	public synchronized String getUIFormatString() {
		return uiFormat;
	}

	/**
	 * Set new storage format String
	 */
	public synchronized void setStorageFormatString(
			final String formatString) {
		storageFormat = formatString;
	}

	/**
	 * Get currenct storage format String
	 */
	public synchronized String getStorageFormatString() {
		return storageFormat;
	}

	/**
	 * main entry of class.
	 */
	public synchronized String formatDate(final BigDecimal date) throws InvalidDateException {
		extractDate(date);
		return formatDate();
	}

	public synchronized Calendar toCalendar(final BigDecimal date) throws InvalidDateException {
		extractDate(date);
		Calendar calendar = Calendar.getInstance();
		// January is 0
		calendar.set(year, month - 1, day);
		return calendar;
	}
	/**
	 * initialize global variables
	 */
	private void initializeDate() {
		day = 0;
		month = 0;
		year = 0;
		smallYear = 0;
		century = 0;
	}

	/**
	 * Extract date values from storage variable
	 * Value Contains a storage based date value.
	 * This value is extracted in 5 parts: day month year smalYear(last 2 numbers of year) and century.
	 * This parsing is done to make it possible to translate dates to other dateFormats.
	 */
	private void extractDate(final BigDecimal date) throws InvalidDateException {

		try {
			initializeDate();
			BigInteger bi = new BigInteger(date.toString());
			String storageRemainder = storageFormat;
			// Splits the number from the right, one run of equal letters at a time. Example:
			// "ddmmyyyy" with 25122023 gives year 2023, month 12, day 25.
			while (storageRemainder.length() > 0) {
				//get local length and contained formatChar
				int sLength = storageRemainder.length();
				char lastChar = storageRemainder.charAt(storageRemainder.length() - 1);
				//get first occurence
				int firstOccurance = storageRemainder.indexOf(lastChar);

				// divide by a power of 10
				BigInteger[] result = bi.divideAndRemainder(new BigInteger(
						"100000000000000".substring(0, sLength
								- firstOccurance + 1)));
				bi = result[0];

				// store found value in global values
				//compare char value ignoring cases
				if (lastChar == 'y' || lastChar == 'Y')
					year = result[1].intValue();
				if (lastChar == 'm' || lastChar == 'M')
					month = result[1].intValue();
				if (lastChar == 'd' || lastChar == 'D')
					day = result[1].intValue();
				if (lastChar == 'c' || lastChar == 'C')
					century = result[1].intValue();

				// check the next part in the remaining
				storageRemainder = storageRemainder.substring(0,
						firstOccurance);
			}

			// calculate the year to mimic a cobol year subtraction
			smallYear = year;
			if (smallYear > 2099)
				smallYear -= 2100;
			if (smallYear > 1999)
				smallYear -= 2000;
			if (smallYear > 1899)
				smallYear -= 1900;


			// The uiFormat parameter may not contain other dataformatting
			// characters.
			// So if the date format is used, it should add the standard
			// century.
			if (year < 100) {
				if (century == 0)
					year += 1900;
				else
					year += 2000;
			}
		} catch (Exception e) {
			throw new InvalidDateException(storageFormat, date);
		}

		// validate date parts.
		if (day < 0 || day > 31)
			throw new InvalidDateException(storageFormat, date);

		if (month < 0 || month > 12)
			throw new InvalidDateException(storageFormat, date);

		if (smallYear < 0 || smallYear > 99)
			throw new InvalidDateException(storageFormat, date);

		// Accepted years run from 1851 to 2199.
		if (year <= 1850 || year >= 2200)
			throw new InvalidDateException(storageFormat, date);

		if (century < 0 || century > 1)
			throw new InvalidDateException(storageFormat, date);

	}

	/**
	 * Builds the UI format string from the extracted date parts.
	 */
	private String formatDate() {
		// Only the first dd, mm, yyyy and yy are replaced, and numbers are not zero-padded, so day
		// 5 prints as "5".
		String result = uiFormat;
		result = replace(result, "dd", day);
		result = replace(result, "mm", month);
		result = replace(result, "yyyy", year);
		// yy is replaced after yyyy, so a format with yyyy keeps that year intact.
		result = replace(result, "yy", smallYear);
		return result;
	}

	/**
	 * Function to replace from search string in target string. Only the first
	 * occurence is replaced
	 * 
	 * @param target
	 *            this is the string that is searched
	 * @param search
	 *            the string to search
	 * @param replacement
	 *            value to put in
	 * @return target string with value replaced
	 */
	private String replace(
			final String target,
			final String search,
			final int replacement) {
		// check if there is a value to replace
		
		if (target.indexOf(search) < 0) {
			return target;
		}
		// building up new string
		StringBuffer b = new StringBuffer();
		b.append(target.substring(0, target.indexOf(search)));
		b.append(replacement);
		b.append(target.substring(target.indexOf(search) + search.length(), target.length()));
		return b.toString();
	}
}
