package com.braravia.rspohcv.helpers.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time stamps. Stored times are "yyyy-MM-dd HH:mm:ss" in UTC, the form the report lists
 * parse back.
 */
public class DateTimeUtil {

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final String DATE_TIME_NAME_PATTERN = "yyyyMMdd_HHmmss";

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat;
    }

    /**
     * Now, as "yyyy-MM-dd HH:mm:ss" in UTC.
     */
    public static String getCurrentDateTime() {
        return utcFormat(DATE_TIME_PATTERN).format(new Date());
    }

    /**
     * Now, as "yyyyMMdd_HHmmss" in UTC, for file names.
     */
    public static String getCurrentDateTimeAsName() {
        return utcFormat(DATE_TIME_NAME_PATTERN).format(new Date());
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" UTC time. A null or unreadable text gives the current time.
     */
    public static Date getCurrentDateTimeInDate(String dateTime) {
        if (dateTime == null) {
            return new Date();
        }
        try {
            return utcFormat(DATE_TIME_PATTERN).parse(dateTime);
        } catch (ParseException e) {
            return new Date();
        }
    }

    /**
     * Milliseconds since the epoch.
     */
    public static long getCurrentEpochTime() {
        return System.currentTimeMillis();
    }
}
