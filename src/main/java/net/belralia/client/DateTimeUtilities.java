package net.belralia.client;

import java.util.Calendar;
import java.util.Date;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

/**
* Utilities for manipulating dates and times
*/

public class DateTimeUtilities
{	

//-----------------------------------------------------------------------------------------------------------------
// Constants
//-----------------------------------------------------------------------------------------------------------------

	public static final String DATE_FORMAT = "dd/MM/yyyy";

	public static final String TIME_FORMAT = "HH:mm:ss";

	/**
	 * Resolves to "dd/MM/yyyy HH:mm:ss", 19 characters, the length dateTimeFromString requires.
	 */
	public static final String DATE_TIME_FORMAT = DATE_FORMAT + " " + TIME_FORMAT;

	private static final int EXAMPLE_DATE_DAY = 31;
	private static final int EXAMPLE_DATE_MONTH = 1;
	private static final int EXAMPLE_DATE_YEAR = 1999;
	private static final int EXAMPLE_TIME_HOUR = 13;
	private static final int EXAMPLE_TIME_MINUTE = 59;
	private static final int EXAMPLE_TIME_SECOND = 59;

	/**
	* Space character
	*/
	public static final char SPC = ' ';

	/**
	* Padding character (zero)
	*/
	public static final char PAD = '0';

	/**
	* Character separator in user date strings.
	*/
	public static final char USER_DATE_SEPARATOR = '/';

	/**
	* Character separator in user time strings.
	*/
	public static final char USER_TIME_SEPARATOR = ':';

	/**
	 * Serialised dates are year, month and day joined by this character, as in "1999-01-31". That
	 * is also 10 characters, so the length checks use DATE_FORMAT.length() even though the layouts
	 * differ.
	 */
	private static final char DATE_SEPARATOR = '-';

	private static final char TIME_SEPARATOR = ':';

//-----------------------------------------------------------------------------------------------------------------
// Construction
//-----------------------------------------------------------------------------------------------------------------
	
	/**
	* Disable default constructor.
	*/
	private DateTimeUtilities()
	{
	}

//-----------------------------------------------------------------------------------------------------------------
// Public Methods
//-----------------------------------------------------------------------------------------------------------------

	/**
	* Append the date and/or time format to the label, if required. This method presumes that the passed label is not
	* empty.
	*/

	public static String appendDateTimeFormatToLabel(String label, int fieldType)
	{
		StringBuffer buffer = new StringBuffer(label);
		buffer.append(" (");
		// Only types 6, 7 and 8, the ones isDateTimeField accepts, add a format. Any other type
		// still gets the brackets, giving "Name ()".
		switch (fieldType)
		{
		case ClientEnumerations.TEXT_ENTRY_DATE :
			{
				buffer.append(DATE_FORMAT);
			} break;
		case ClientEnumerations.TEXT_ENTRY_TIME :
			{
				buffer.append(TIME_FORMAT);
			} break;
		case ClientEnumerations.TEXT_ENTRY_DATE_TIME :
			{
				buffer.append(DATE_TIME_FORMAT);
			} break;
		}
		buffer.append(")");
		return buffer.toString();
	}
	
	/**
	* Create a date from the passed string.
	*/
	public static Date dateFromString(String date) throws BiNuException
	{
		// Extract the individual date components.
		int components[] = new int[3]; 
		extractDateComponents(date, components);

		// Create a date object.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, components[0]);
		// Calendar months count from zero, so "1999-01-31" gives MONTH 0.
		cal.set(Calendar.MONTH, components[1] - 1);
		cal.set(Calendar.DAY_OF_MONTH, components[2]);		
		return cal.getTime();
	}

	/**
	* Create a date and time from the passed string.
	*/
	public static Date dateTimeFromString(String dateTime) throws BiNuException
	{
		// Check the data format is correct.
		if (dateTime == null || dateTime.length() != (DATE_FORMAT.length() + 1 + TIME_FORMAT.length()))
		{
			throw new BiNuException(ErrorCodes.ERROR_INVALID_DATE_TIME_VALUE);
		}
		else
		{
			// Extract the date and time components.
			int index = dateTime.indexOf(SPC);
			String dateStr = dateTime.substring(0, index);
			String timeStr = dateTime.substring(index + 1);
			
			// Convert the date components to individual numeric values.
			int dateComponents[] = new int[3]; 
			extractDateComponents(dateStr, dateComponents);
			
			// Convert the time components to individual numeric values.
			int timeComponents[] = new int[3]; 
			extractTimeComponents(timeStr, timeComponents);
			
			// Create a date object.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, dateComponents[0]);
			cal.set(Calendar.MONTH, dateComponents[1] - 1);
			cal.set(Calendar.DAY_OF_MONTH, dateComponents[2]);
			cal.set(Calendar.HOUR_OF_DAY, timeComponents[0]);
			cal.set(Calendar.MINUTE, timeComponents[1]);
			cal.set(Calendar.SECOND, timeComponents[2]);
			return cal.getTime();
		}
	}

	/**
	* Return the number of days in the passed month of the passed year. In order to determine validity, no checks are
	* performed on the passed month and year.
	*/
	public static int daysInMonth(int month, int year)
	{
		int days;
		switch (month)
		{
			// Any month outside 1 to 12 falls through to 31. extractDateComponents checks the
			// month before calling this.
			default :
			case 1 :
			case 3 :
			case 5 :
			case 7 :
			case 8 :
			case 10 :
			case 12 :
				{
					days = 31;
				} break;

			case 2 :
				{
					days = isLeapYear(year) ? 29 : 28;
				} break;

			case 4 :
			case 6 :
			case 9 :
			case 11 :
				{
					days = 30;
				} break;
		}
		return days;
	}
	
	/**
	* Return the example date for the application. This is used in conjunction with the default data format, DD/MM/YYYY.
	*/
	public static String getExampleDate()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(EXAMPLE_DATE_DAY);
		buffer.append(USER_DATE_SEPARATOR);
		// Month 1 has one digit, so it is padded by hand to "01", while day 31 needs no padding.
		// The result is "31/01/1999". A constant with a different digit count would break the
		// DD/MM/YYYY width.
		buffer.append(PAD);
		buffer.append(EXAMPLE_DATE_MONTH);
		buffer.append(USER_DATE_SEPARATOR);
		buffer.append(EXAMPLE_DATE_YEAR);
		return buffer.toString();
	}

	/**
	* Return the example date and time for the application. This is used in conjunction with the default data format,
	* DD/MM/YYYY HH:MM:SS.
	*/
	public static String getExampleDateTime()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(EXAMPLE_DATE_DAY);
		buffer.append(USER_DATE_SEPARATOR);
		buffer.append(PAD);
		buffer.append(EXAMPLE_DATE_MONTH);
		buffer.append(USER_DATE_SEPARATOR);
		buffer.append(EXAMPLE_DATE_YEAR);
		buffer.append(" ");
		buffer.append(EXAMPLE_TIME_HOUR);
		buffer.append(USER_TIME_SEPARATOR);
		buffer.append(EXAMPLE_TIME_MINUTE);
		buffer.append(USER_TIME_SEPARATOR);
		buffer.append(EXAMPLE_TIME_SECOND);
		return buffer.toString();
	}

	/**
	* Return the example time for the application.
	*/
	public static String getExampleTime()
	{
		StringBuffer buffer = new StringBuffer();
		// Every example time value has two digits, so no padding is added: "13:59:59".
		buffer.append(EXAMPLE_TIME_HOUR);
		buffer.append(USER_TIME_SEPARATOR);
		buffer.append(EXAMPLE_TIME_MINUTE);
		buffer.append(USER_TIME_SEPARATOR);
		buffer.append(EXAMPLE_TIME_SECOND);
		return buffer.toString();
	}

	/**
	* Return whether the passed field type is a date/time field.
	*/

	public static boolean isDateTimeField(int fieldType)
	{
		return (fieldType == ClientEnumerations.TEXT_ENTRY_DATE || fieldType == ClientEnumerations.TEXT_ENTRY_TIME || fieldType == ClientEnumerations.TEXT_ENTRY_DATE_TIME);
	}
	
	/**
	* Create a time from the passed string.
	*/
	public static Date timeFromString(String time) throws BiNuException
	{
		// Extract the individual time components.
		int components[] = new int[3]; 
		extractTimeComponents(time, components);
		
		// Create a date object.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, components[0]);
		cal.set(Calendar.MINUTE, components[1]);
		cal.set(Calendar.SECOND, components[2]);
		return cal.getTime();
	}

	/**
	* Format the passed date into a serialized date string.
	*/

	public static String toDateString(Date date) throws BiNuException
	{
		if (date == null)
		{
			throw new BiNuException(ErrorCodes.ERROR_INVALID_DATE_VALUE);
		}
		else
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			return extractDateString(cal);
		}
	}

	/**
	* Format the passed date into a serialized date and time string.
	*/

	public static String toDateTimeString(Date date) throws BiNuException
	{
		if (date == null)
		{
			// Date-time failures use -32, matching dateTimeFromString. Date-only failures use -33
			// and time-only failures use -34.
			throw new BiNuException(ErrorCodes.ERROR_INVALID_DATE_TIME_VALUE);
		}
		else
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			return new StringBuffer()
						.append(extractDateString(cal))
						.append(SPC)
						.append(extractTimeString(cal))
						.toString();
		}
	}

	/**
	* Format the passed date into a serialized time string.
	*/

	public static String toTimeString(Date date) throws BiNuException
	{
		if (date == null)
		{
			throw new BiNuException(ErrorCodes.ERROR_INVALID_TIME_VALUE);
		}
		else
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			return extractTimeString(cal);
		}
	}

	/**
	* Convert the passed serialized date string to a user date string.
	*/

	public static String toUserDateString(String serialized)
	{
		String userDate = "";
		try
		{
			// These are fixed offsets into "yyyy-MM-dd", so "1999-01-31" becomes "31/01/1999".
			// Separators are not checked. Null or shorter input throws inside the try, and "" is
			// returned.
			String year = serialized.substring(0, 4);
			String month = serialized.substring(5, 7);
			String day = serialized.substring(8, 10);
			StringBuffer buffer = new StringBuffer();
			buffer.append(day);
			buffer.append(USER_DATE_SEPARATOR);
			buffer.append(month);
			buffer.append(USER_DATE_SEPARATOR);
			buffer.append(year);
			userDate = buffer.toString();
		}
		catch (Exception e)
		{
		}
		return userDate;
	}

	/**
	* Convert the passed serialized date/time string to a user date/time string.
	*/

	public static String toUserDateTimeString(String serialized)
	{
		String userDateTime = "";
		try
		{
			// These are offsets into the 19-character "yyyy-MM-dd HH:mm:ss", so "1999-01-31
			// 13:59:59" becomes "31/01/1999 13:59:59". Null or short input yields "".
			String year = serialized.substring(0, 4);
			String month = serialized.substring(5, 7);
			String day = serialized.substring(8, 10);
			String hour = serialized.substring(11, 13);
			String minute = serialized.substring(14, 16);
			String second = serialized.substring(17, 19);
			StringBuffer buffer = new StringBuffer();
			buffer.append(day);
			buffer.append(USER_DATE_SEPARATOR);
			buffer.append(month);
			buffer.append(USER_DATE_SEPARATOR);
			buffer.append(year);
			buffer.append(SPC);
			buffer.append(hour);
			buffer.append(USER_TIME_SEPARATOR);
			buffer.append(minute);
			buffer.append(USER_TIME_SEPARATOR);
			buffer.append(second);
			userDateTime = buffer.toString();
		}
		catch (Exception e)
		{
		}
		return userDateTime;
	}
	
	/**
	* Convert the passed serialized time string to a user time string.
	*/
	public static String toUserTimeString(String serialized)
	{
		// Serialised and user time strings share the HH:mm:ss layout, so the value passes through
		// unchanged, null included.
		return serialized;
	}

//-----------------------------------------------------------------------------------------------------------------
// Private static methods
//-----------------------------------------------------------------------------------------------------------------
	
	/**
	* Extract the date components from the passed string. Components are stored in the passed array. If successful, the
	* array contains year, month and day. Otherwise a BiNuException is thrown with a suitable error indication.
	*/
	private static void extractDateComponents(String date, int components[]) throws BiNuException
	{
		// Check the date format is correct.
		if (date == null || date.length() != DATE_FORMAT.length())
		{
			throw new BiNuException(ErrorCodes.ERROR_INVALID_DATE_VALUE);
		}
		else
		{
			// Extract the date components and convert to values.
			int separator1 = date.indexOf(DATE_SEPARATOR);
			int separator2 = date.lastIndexOf(DATE_SEPARATOR);
			if (separator1 == -1 || separator2 == -1 || separator1 == separator2)
			{
				throw new BiNuException(ErrorCodes.ERROR_INVALID_DATE_VALUE);
			}
			else
			{				
				// Integer.parseInt throws NumberFormatException, not BiNuException, for a
				// non-numeric component.
				int year = Integer.parseInt(date.substring(0, separator1));
				if (year < 0 || year > 9999)
				{
					throw new BiNuException(ErrorCodes.ERROR_INVALID_DATE_VALUE);
				}
				else
				{
					int month = Integer.parseInt(date.substring(separator1 + 1, separator2));
					if (month < 1 || month > 12)
					{
						throw new BiNuException(ErrorCodes.ERROR_INVALID_DATE_VALUE);
					}
					else
					{
						int day = Integer.parseInt(date.substring(separator2 + 1));
						// The month is range-checked before this call, so the default branch of
						// daysInMonth is never taken here. The year decides February: 29 days in
						// 2000, 28 in 1900.
						int maxDays = daysInMonth(month, year);
						if (day < 1 || day > maxDays)
						{
							throw new BiNuException(ErrorCodes.ERROR_INVALID_DATE_VALUE);
						}
						else
						{
							components [0] = year;
							components [1] = month;
							components [2] = day;
						}
					}
				}
			}
		}
	}
	
	/**
	* Extract the date string from the passed calendar.
	*/
	private static String extractDateString(Calendar cal)
	{
		StringBuffer buffer = new StringBuffer();
		// The year is written without padding, so a year below 1000 gives a string shorter than
		// the fixed offsets in toUserDateString expect.
		buffer.append(cal.get(Calendar.YEAR));
		buffer.append(DATE_SEPARATOR);				
		// This turns the zero-based MONTH back into 1 to 12 and pads it to two digits. January
		// 31st 1999 becomes "1999-01-31".
		int month = cal.get(Calendar.MONTH) + 1;
		if (month < 10)
		{
			buffer.append(PAD).append(month);
		}
		else
		{
			buffer.append(month);
		}
		buffer.append(DATE_SEPARATOR);				
		int day = cal.get(Calendar.DAY_OF_MONTH);
		if (day < 10)
		{
			buffer.append(PAD).append(day);
		}
		else
		{
			buffer.append(day);
		}
		return buffer.toString();
	}
	
	/**
	* Extract the time components from the passed string. Components are stored in the passed array. If successful,
	* the array contains hour, minute and second. Otherwise a BiNuException is thrown with a suitable error indication.
	*/
	private static void extractTimeComponents(String time, int components[]) throws BiNuException
	{
		// Check the time format is correct.
		if (time == null || time.length() != TIME_FORMAT.length())
		{
			throw new BiNuException(ErrorCodes.ERROR_INVALID_TIME_VALUE);
		}
		else
		{
			// Extract the time components and convert to values.
			int separator1 = time.indexOf(TIME_SEPARATOR);
			int separator2 = time.lastIndexOf(TIME_SEPARATOR);
			if (separator1 == -1 || separator2 == -1 || separator1 == separator2)
			{
				throw new BiNuException(ErrorCodes.ERROR_INVALID_TIME_VALUE);
			}
			else
			{				
				int hour = Integer.parseInt(time.substring(0, separator1));
				if (hour < 0 || hour > 23)
				{
					throw new BiNuException(ErrorCodes.ERROR_INVALID_TIME_VALUE);
				}
				else
				{
					int minute = Integer.parseInt(time.substring(separator1 + 1, separator2));
					if (minute < 0 || minute > 59)
					{
						throw new BiNuException(ErrorCodes.ERROR_INVALID_TIME_VALUE);
					}
					else
					{
						int second = Integer.parseInt(time.substring(separator2 + 1));
						// Seconds, like minutes, must be 0 to 59, so a leap second of 60 is
						// rejected.
						if (second < 0 || second > 59)
						{
							throw new BiNuException(ErrorCodes.ERROR_INVALID_TIME_VALUE);
						}
						else
						{
							components [0] = hour;
							components [1] = minute;
							components [2] = second;
						}
					}
				}
			}
		}
	}

	/**
	* Extract the time string from the passed calendar.
	*/
	private static String extractTimeString(Calendar cal)
	{
		StringBuffer buffer = new StringBuffer();
		// HOUR_OF_DAY runs from 0 to 23. Each field is padded to two digits, so 9:05:07 becomes
		// "09:05:07".
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		if (hour < 10)
		{
			buffer.append(PAD).append(hour);
		}
		else
		{
			buffer.append(hour);
		}
		buffer.append(TIME_SEPARATOR);
		int minute = cal.get(Calendar.MINUTE);
		if (minute < 10)
		{
			buffer.append(PAD).append(minute);
		}
		else
		{
			buffer.append(minute);
		}
		buffer.append(TIME_SEPARATOR);
		int second = cal.get(Calendar.SECOND);	
		if (second < 10)
		{
			buffer.append(PAD).append(second);
		}
		else
		{
			buffer.append(second);
		}
		return buffer.toString();
	}

	/**
	 * Return true if the specified year is leap year; otherwise, returns
	 * false.
	 * 
	 * @param year
	 *            The year to be tested.
	 * @return The truth value of the statement: "The year is leap year"
	 */
	private static boolean isLeapYear(int year)
	{
		// 1996 is a leap year. 1900 is divisible by 4 but fails the century test. 2000 passes
		// again through the 400 test.
		boolean isLeap = year % 4 == 0;

		isLeap = isLeap && (year % 100 != 0);

		isLeap = isLeap || (year % 400 == 0);

		return isLeap;
	}
}
