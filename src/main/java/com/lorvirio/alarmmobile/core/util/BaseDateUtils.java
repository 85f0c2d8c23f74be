package com.lorvirio.alarmmobile.core.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The formats below are shared static instances that keep parse state between calls.
 * parseGmtXmlDate synchronizes on the class around its format.
 */
public class BaseDateUtils {

    public static final long MINUTE = 1000L * 60L;
    public static final long HOUR = MINUTE * 60L;
    public static final long DAY = HOUR * 24L;
    public static final int SECONDS_IN_A_MINUTE = 60;
    public static final int MINUTES_IN_AN_HOUR = 60;
    public static final int SECONDS_IN_AN_HOUR = SECONDS_IN_A_MINUTE * MINUTES_IN_AN_HOUR;
    public static final int HOURS_IN_A_DAY = 24;
    public static final int SECONDS_IN_A_DAY = SECONDS_IN_AN_HOUR * HOURS_IN_A_DAY;
    public static final int MILLISECONDS_IN_A_SECOND = 1000;
    public static final int MILLISECONDS_IN_A_MINUTE = SECONDS_IN_A_MINUTE * MILLISECONDS_IN_A_SECOND;
    public static final int MILLISECONDS_IN_AN_HOUR = MINUTES_IN_AN_HOUR * MILLISECONDS_IN_A_MINUTE;
    /**
     * 86,400,000 fits in an int, which tops out near 2.1 billion.
     */
    public static final int MILLISECONDS_IN_A_DAY = HOURS_IN_A_DAY * MILLISECONDS_IN_AN_HOUR;
    /**
     * Matches the output of GMT_DATE_FORMAT: a four-digit year starting with 1 or 2, three
     * millisecond digits, and a four-digit offset with a plus sign only.
     */
    private static final String DATE_FORMAT_REGEX = "[12][0-9]{3}-[01][0-9]-[0123][0-9]T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}\\+[0-9]{4}";
    public static final long HALF_SECOND_MS = 500L;

    /**
     * Both the zone and the calendar are pinned to GMT/UTC, so the Z field always prints +0000.
     */
    public static final SimpleDateFormat GMT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    static {
        GMT_DATE_FORMAT.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
        GMT_DATE_FORMAT.setCalendar( Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US) );
    }

    public static final SimpleDateFormat GMT_PARSING_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    static {
        GMT_PARSING_FORMAT.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
        GMT_PARSING_FORMAT.setCalendar( Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US) );
    }

    /**
     * Uses the default locale, and parseXmlDateWithTimeZone overwrites its time zone on every
     * call.
     */
    public static final SimpleDateFormat SPECIFIED_TIMEZONE_PARSING_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public static final SimpleDateFormat TIME_FORMAT_TWELVE_HOUR = new SimpleDateFormat("h:mm a");
    public static final SimpleDateFormat TIME_FORMAT_TWENTY_FOUR_HOUR = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat TIME_FORMAT_WITH_SECONDS_TWELVE_HOUR = new SimpleDateFormat("h:mm:ss a");
    public static final SimpleDateFormat TIME_FORMAT_WITH_SECONDS_TWENTY_FOUR_HOUR = new SimpleDateFormat("HH:mm:ss");

    /**
     * @param year Calendar.YEAR
     * @param monthOfYear Calendar.MONTH
     * @param dayOfMonth Calendar.DAY_OF_MONTH
     * @return new Date
     */
    public static Date createDate(int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Hour, minute and second keep the values the epoch has in the default zone, which is
        // midnight only where the offset is zero. monthOfYear is zero-based.
        calendar.setTimeInMillis(0L);
        calendar.set(year, monthOfYear, dayOfMonth);
        return calendar.getTime();
    }

    public static Date getCurrentTimeUtc() {
        return new Date();
    }

    public static long getMilliSecondsFromFutureDate(Date futureDate) {
        // Returns -1 once the date has passed. Otherwise the gap is cut to whole seconds, so 2,750
        // ms left gives 2,000.
        if (getCurrentTimeUtc().getTime() > futureDate.getTime()) {
            // We have passed the future date
            return -1;
        } else {
            return (TimeUnit.MILLISECONDS.toSeconds(futureDate.getTime() - getCurrentTimeUtc().getTime())) * MILLISECONDS_IN_A_SECOND; //convert to milliseconds
        }
    }

    /**
     * Sets the time fields of both calendars to midnight, and the caller sees that change. The
     * result is rounded to whole days, so a 23- or 25-hour span across a daylight saving change
     * counts as one day, and is negative when to is before from.
     */
    public static int daysBetween(Calendar from, Calendar to) {
        // Reset the time with 0 to calculate a difference in DAYS
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        to.set(Calendar.HOUR_OF_DAY, 0);
        to.set(Calendar.MINUTE, 0);
        to.set(Calendar.SECOND, 0);
        to.set(Calendar.MILLISECOND, 0);
        return (int) Math.round((to.getTime().getTime() - from.getTime().getTime()) / (double) DAY);
    }

    public static Date addDate(Date date, int calendarField, int value) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(calendarField, value);
        return calendar.getTime();
    }

    public static Date getDateFromDaysBack(int daysBack) {
        // Counts days back in UTC, keeping the current time of day.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.add(Calendar.DAY_OF_YEAR, -daysBack);
        return cal.getTime();
    }

    /**
     * Given a minutes value...
     * If negative, subtracts that many minutes from now and returns that Date
     * If positive, adds that many minutes to now and returns that Date
     * @param minutesInFutureOrPast
     * @return
     */
    public static Date getDateFromMinutesInFutureOrPast(int minutesInFutureOrPast) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.add(Calendar.MINUTE, minutesInFutureOrPast);
        return cal.getTime();
    }

    public static Date getDateAfterDays(int days) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.add(Calendar.DAY_OF_YEAR, days);
        return cal.getTime();
    }

    public static boolean dayHasChanged(Calendar calendarToCheck, Date dateToCheck){
        // Compares calendar dates in the zone of calendarToCheck, not the default zone.
        Calendar dateToCheckInCalendar = Calendar.getInstance(calendarToCheck.getTimeZone());
        dateToCheckInCalendar.setTime(dateToCheck);

        return calendarToCheck.get(Calendar.YEAR) != dateToCheckInCalendar.get(Calendar.YEAR)
                || calendarToCheck.get(Calendar.MONTH) != dateToCheckInCalendar.get(Calendar.MONTH)
                || calendarToCheck.get(Calendar.DAY_OF_MONTH) != dateToCheckInCalendar.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean isTimeABeforeTimeB(long timeA, long timeB) {
        Date dateA = new Date(timeA);
        Date dateB = new Date(timeB);
        return isDateABeforeDateB(dateA, dateB);
    }

    public static boolean isDateABeforeDateB(Date dateA, Date dateB) {
        return dateA.compareTo(dateB) < 0;
    }

    /**
     * newStamp is a duration in milliseconds; the result is the number of whole hours.
     */
    public static long getDiffHoursBetween(long newStamp) {
        return newStamp / HOUR;
    }

    /**
     * Whole minutes left after removing full hours. For example, 5,430,000 ms is 90 minutes, which
     * gives 30.
     */
    public static int getRoundedMinutesBetween(long newStamp){
        return Math.round((newStamp / MINUTE) % MINUTES_IN_AN_HOUR);
    }
    
    public static boolean isToday(Date date) {
        return isToday(date.getTime());
    }

    public static boolean isToday(Long time) {
        return DateUtils.isToday(time);
    }

    /**
     * @return Date set to right meow plus 1 day
     */
    public static Date getTomorrow() {
        // Keeps the current time of day, unlike getYesterday, which starts at midnight.
        Calendar cal = Calendar.getInstance(); // creates calendar
        cal.add(Calendar.DATE, 1); // sets calendar to next day
        return cal.getTime();
    }

    public static Date getYesterday() {
        Calendar cal = Calendar.getInstance(); // creates calendar
        cal.add(Calendar.DATE, -1); // sets calendar to yesterday
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date getZeroTimeTodayDate(){
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }


    public static Date getFutureDate(int daysInTheFuture) {
        Calendar cal = Calendar.getInstance(); // creates calendar
        cal.add(Calendar.DATE, daysInTheFuture); // sets calendar to future day
        return cal.getTime();
    }

    public static double daysBetweenDates(Date fromDate, Date toDate, boolean withRoundUp){
        // Takes the absolute difference, so argument order does not matter. 36 hours gives 1.5, or
        // 2 when rounded up.
        double days = (Math.abs(fromDate.getTime() - toDate.getTime())) / (double) MILLISECONDS_IN_A_DAY;
        if(withRoundUp){
            return Math.ceil(days);
        }
        return days;
    }

    public static double daysInThePast(Date someDate, boolean startAtTodayZero){
        Date referenceDate = new Date();
        // Measuring from midnight today counts today's hours as already passed. Dates at or after
        // the reference give 0.
        if(startAtTodayZero){
            referenceDate = getZeroTimeTodayDate();
        }

        if(someDate.before(referenceDate)){
            return daysBetweenDates(referenceDate, someDate, false);
        }

        return 0;
    }

    public static double daysUntilDate(Date someDate){
        Date referenceDate = new Date();
        if(someDate.after(referenceDate)){
            // Always rounded up, so a date one hour ahead gives 1.0.
            return daysBetweenDates(referenceDate, someDate, true);
        }
        return 0;
    }
    /**
     * Returns the epoch milliseconds of today at the clock time given as minutes of day. Seconds
     * and milliseconds keep their current values; for example, 90.5 sets the time to 01:30.
     */
    public static long convertMinToMs(float min) {
        Calendar calendar = Calendar.getInstance();
        int hours = (int) (min / MINUTES_IN_AN_HOUR);
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        int minutes = (int) (min % MINUTES_IN_AN_HOUR);
        calendar.set(Calendar.MINUTE, minutes);

        return calendar.getTime().getTime();
    }

    public static Date getMidDate(Date dateA, Date dateB) {
        long millis = (dateA.getTime() + dateB.getTime()) / 2;
        return new Date(millis);
    }

    public static long getMilliSecondsDiff(Date dateA, Date dateB) {
        return dateB.getTime() - dateA.getTime();
    }

    public static int getDeltaSeconds(Date dateA, Date dateB) {
        // The difference is cut to whole seconds before the sign is dropped.
        return Math.abs((int) ((dateA.getTime() - dateB.getTime()) / MILLISECONDS_IN_A_SECOND));
    }

    public static Date getPastOrFutureDate(Date originalDate, long pastMilliSeconds) {
        return new Date(originalDate.getTime() + pastMilliSeconds);
    }

    /**
     * @return Offset in Minutes of this timezone's GMT offset
     */
    public static int getGmtOffsetMinutes() {
        // Includes the daylight saving amount only while it is in effect now. For example, a raw
        // offset of -300 minutes plus 60 gives -240.
        GregorianCalendar gc = new GregorianCalendar();
        TimeZone tz = gc.getTimeZone();
        int millis = tz.getRawOffset();
        if (tz.inDaylightTime(new Date())) {
            millis += tz.getDSTSavings();
        }
        return millis / MILLISECONDS_IN_A_SECOND / SECONDS_IN_A_MINUTE;
    }

    /**
     * @param milliSeconds time in milliseconds
     * @return String minutes:seconds format e.g. 00:00
     */
    public static String convertMilliSecondsToMinutesAndSecondsString(long milliSeconds) {
        // Minutes are not capped at 59, so 3,725,000 ms gives "62:05".
        return String.format("%02d:%02d",
                (int) (milliSeconds / MILLISECONDS_IN_A_SECOND) / SECONDS_IN_A_MINUTE,
                (int) (milliSeconds / MILLISECONDS_IN_A_SECOND) % SECONDS_IN_A_MINUTE);
    }

    /*
     * Return if the device's preference in terms of 24h (e.g. 13:00) vs 12h (e.g. 1:00 PM)
     * Returns false if context is null
     */
    public static boolean is24HourFormat(Context context) {
        return context != null && DateFormat.is24HourFormat(context);
    }

    /**
     * Converts a date to
     * "2015-01-09T13:30:30.503+0000"
     *
     * @param date
     * @return String
     */
    public static synchronized String getGmtDateFormatted(Date date) {
        // A string that fails the pattern is logged and still returned.
        String dateString = GMT_DATE_FORMAT.format(date);
        // Validate date
        if (!dateString.matches(DATE_FORMAT_REGEX)) {
            BaseLogger.e(new RuntimeException("Malformed Date"), "Date string = " + dateString);
        }
        return dateString;
    }

    public static synchronized String getCurrentDateUtc() {
        return GMT_DATE_FORMAT.format( new Date() );
    }

    /**
     * Arbitrary date long ago, used as fallback when parsing fails
     */
    private static Date getArbitraryDateALongTimeAgo() {
        // Year 100 marks a failed parse; the fields not set here keep the current time of day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(100, 0, 1);
        return calendar.getTime();
    }

    /**
     * Parses a GMT date string in format "yyyy-MM-dd'T'HH:mm:ss"
     * @param time
     * @return Date, or a date long ago if parsing fails
     */
    public static synchronized Date parseGmtXmlDate(final String time) {
        // Any exception falls back to the early date, including a null input.
        try {
            return GMT_PARSING_FORMAT.parse(time);
        } catch (Exception e) {
            BaseLogger.e("parseGmtXmlDate date parse failed, exception=" + e.getMessage());
            return getArbitraryDateALongTimeAgo();
        }
    }

    /**
     * Parses a GMT date string in format "yyyy-MM-dd'T'HH:mm:ss"
     * Unlike parseGmtXmlDate, the ParseException is re-thrown instead of returning a fallback date
     * @param time
     * @return Date
     */
    public static synchronized Date parseGmtXmlDateNoExceptionHandling(final String time) throws ParseException {
        try {
            return GMT_PARSING_FORMAT.parse(time);
        } catch (ParseException e) {
            BaseLogger.e("parseGmtXmlDateNoExceptionHandling date parse failed, exception=" + e.getMessage());
            throw e;
        }
    }

    /**
     * Parses the date with date format "yyyy-MM-dd'T'HH:mm:ss" from the input and sets time zone specified.
     *
     * @param dateString
     * @param timeZone
     * @return Date with specified timeZone
     */
    public static synchronized Date parseXmlDateWithTimeZone(String dateString, TimeZone timeZone) {
        try {
            // The zone stays set on the shared format after this call returns.
            SPECIFIED_TIMEZONE_PARSING_FORMAT.setTimeZone(timeZone);
            return SPECIFIED_TIMEZONE_PARSING_FORMAT.parse(dateString);
        } catch (Exception e) {
            BaseLogger.e("parseXmlDateWithTimeZone date parse failed, exception=" + e.getMessage());
            return getArbitraryDateALongTimeAgo();
        }
    }

    public static long fromHoursToMilliseconds(long hours){
        return hours * HOUR;
    }

    public static long fromMinutesToMilliseconds(long minutes) {
        return minutes * MINUTE;
    }
}
