/*
 * Checks whether a moment falls inside a daily time window, either as millisecond offsets from UTC
 * midnight, where a window may wrap past midnight, or as LocalTime bounds in the system default
 * zone.
 */
package com.nortetix.misc.util;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtils {
	public static boolean isTimeBetween(final long startTime, long endTime, final Date dateToCheck) {
		final Calendar calendarDateToCheck = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendarDateToCheck.setTime(dateToCheck);

		final GregorianCalendar onlyDate = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		onlyDate.setTimeInMillis(0);
		onlyDate.set(Calendar.YEAR, calendarDateToCheck.get(Calendar.YEAR));
		onlyDate.set(Calendar.MONTH, calendarDateToCheck.get(Calendar.MONTH));
		onlyDate.set(Calendar.DATE, calendarDateToCheck.get(Calendar.DATE));

		// Milliseconds since UTC midnight of the same date. If start 22:00 (79,200,000) and end
		// 02:00 (7,200,000), end becomes 93,600,000, and a check at 01:00 (3,600,000) shifts to
		// 90,000,000, so it matches.
		long timeToCheck = dateToCheck.getTime() - onlyDate.getTimeInMillis();
		if (startTime > endTime)
			//Extra day of time
			endTime += 86_400_000L;

		//Shift one day forward to make sure we catch times between 00:00 and startTime.
		if (timeToCheck < startTime)
			timeToCheck += 86_400_000L;

		return timeToCheck >= startTime && timeToCheck <= endTime;
	}

	/**
	 * Both bounds are inclusive and nothing wraps, so a start after the end matches no time.
	 */
	public static boolean isTimeBetween(final LocalTime startTime, final LocalTime endTime, final Date dateToCheck) {
		final LocalTime timeToCheck = dateToCheck.toInstant()
				.atZone(ZoneId.systemDefault())
				.toLocalTime();

		return !timeToCheck.isBefore(startTime) && !timeToCheck.isAfter(endTime);
	}
}
