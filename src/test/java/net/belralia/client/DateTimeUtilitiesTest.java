/*
 * Checks the range rules of the date and time parsers. An out-of-range field raises a
 * BiNuException whose code names the date or the time, and a valid value comes back unchanged
 * after a parse and format round trip.
 */
package net.belralia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ErrorCodes;

import org.junit.Test;

/**
 * The date and time checks the text entry form rests on.
 */
public class DateTimeUtilitiesTest
{
	private static int rejected(org.junit.function.ThrowingRunnable aCheck)
	{
		// assertThrows fails the test if nothing, or another exception type, is thrown.
		return assertThrows(BiNuException.class, aCheck).getCode();
	}

	@Test
	public void daysRunFromOneToTheLengthOfTheMonthWithCenturyLeapYears() throws Exception
	{
		assertEquals(ErrorCodes.ERROR_INVALID_DATE_VALUE, rejected(() -> DateTimeUtilities.dateFromString("2001-03-00")));
		assertEquals("2001-03-01", DateTimeUtilities.toDateString(DateTimeUtilities.dateFromString("2001-03-01")));
		// 1900 is divisible by 100 but not by 400, so it is not a leap year; 2000 is divisible by
		// 400 and is one.
		assertEquals(ErrorCodes.ERROR_INVALID_DATE_VALUE, rejected(() -> DateTimeUtilities.dateFromString("1900-02-29")));
		assertEquals("2000-02-29", DateTimeUtilities.toDateString(DateTimeUtilities.dateFromString("2000-02-29")));
		assertEquals(ErrorCodes.ERROR_INVALID_DATE_VALUE, rejected(() -> DateTimeUtilities.dateFromString("2001-04-31")));
		assertEquals(ErrorCodes.ERROR_INVALID_DATE_VALUE, rejected(() -> DateTimeUtilities.dateFromString("2001-13-01")));
	}

	@Test
	public void hoursRunToTwentyThree() throws Exception
	{
		assertEquals(ErrorCodes.ERROR_INVALID_TIME_VALUE, rejected(() -> DateTimeUtilities.timeFromString("24:00:00")));
		assertEquals("23:59:59", DateTimeUtilities.toTimeString(DateTimeUtilities.timeFromString("23:59:59")));
		// A bad hour inside a combined date-time gives the time code, not the date code.
		assertEquals(ErrorCodes.ERROR_INVALID_TIME_VALUE, rejected(() -> DateTimeUtilities.dateTimeFromString("2000-02-29 24:00:00")));
		assertEquals("2000-02-29 00:00:00", DateTimeUtilities.toDateTimeString(DateTimeUtilities.dateTimeFromString("2000-02-29 00:00:00")));
	}
}
