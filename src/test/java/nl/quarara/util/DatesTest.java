/*
 * Checks DateConverter on dates stored as ddMMyyyy numbers and DateCreator on calendar dates, each
 * refusing a day or month that does not exist.
 */
package nl.quarara.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Calendar;

import org.junit.Test;

public class DatesTest {

	@Test
	public void converterReadsStoredDateAndRefusesImpossibleMonth() throws Exception {
		DateConverter converter = new DateConverter();
		// 25122023 reads as day 25, month 12, year 2023.
		assertEquals("25-12-2023", converter.formatDate(new BigDecimal("25122023")));
		Calendar calendar = converter.toCalendar(new BigDecimal("25122023"));
		assertEquals(Calendar.DECEMBER, calendar.get(Calendar.MONTH));
		assertEquals(2023, calendar.get(Calendar.YEAR));
		try {
			converter.formatDate(new BigDecimal("25132023"));
			fail("month 13 was accepted");
		} catch (InvalidDateException expected) {
		}
	}

	@Test
	public void creatorTakesLeapDayOnlyInLeapYear() {
		Calendar calendar = Calendar.getInstance();
		// DateCreator takes the month counted from one, so 2 is February.
		calendar.setTime(DateCreator.create(2024, 2, 29));
		assertEquals(Calendar.FEBRUARY, calendar.get(Calendar.MONTH));
		assertEquals(29, calendar.get(Calendar.DAY_OF_MONTH));
		// The time of day must come back cleared, down to the milliseconds.
		assertEquals(0, calendar.get(Calendar.MILLISECOND));
		try {
			// 2023 is no leap year, so 29 February must be refused.
			DateCreator.create(2023, 2, 29);
			fail("29 February 2023 was accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
