/*
 * Converts between Date and String with SimpleDateFormat, using "yyyy-MM-dd HH:mm:ss" as the
 * pattern whenever none is given. A failed parse prints a stack trace and falls back instead of
 * throwing. The Date-returning and string-to-string methods return null, reFormat returns its
 * input unchanged, and getMillisecond returns "0". A new formatter is made on every call, in the
 * device's default locale and time zone, so no formatter instance is shared between threads.
 */
package com.melvovia.app.session;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeManager {
    /**
     * This field is read on each call, so reassigning it changes the pattern every default-pattern
     * method uses.
     */
    public static String datetime_format = "yyyy-MM-dd HH:mm:ss";

    public static Date getNowDate() {
        return new Date();
    }

    public static String getNowDateToString() {
        Date d = getNowDate();
        return getDateTimeToString(d, datetime_format);
    }

    public static String getNowDateToString(String format_str) {
        Date d = getNowDate();
        return getDateTimeToString(d, format_str);
    }

    /**
     * The input must be in datetime_format whatever format_str is, because format_str only shapes
     * the output. Unparseable input gives null.
     */
    public static String getDateTimeToString(String date, String format_str) {
        Date cdate = getDateTimeToDate(date);
        String dt = null;
        if (cdate != null) {
            dt = getDateTimeToString(cdate, format_str);
        }
        return dt;
    }

    public static String getDateTimeToString(String date) {
        return getDateTimeToString(date, datetime_format);
    }

    public static String getDateTimeToString(Date date) {
        return getDateTimeToString(date, datetime_format);
    }

    public static String getDateTimeToString(Date date, String format_str) {
        SimpleDateFormat fm = new SimpleDateFormat(format_str);
        return fm.format(date);
    }

    public static Date getDateTimeToDate(String date) {
        return getDateTimeToDate(date, datetime_format);
    }

    public static Date getDateTimeToDate(String date, String old_format) {
        SimpleDateFormat df = new SimpleDateFormat(old_format);
        java.util.Date fdate = null;
        try {
            fdate = df.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return fdate;
    }

    /**
     * A single formatter parses with old_format, then applyPattern switches it to new_format for
     * output.
     */
    public static String reFormat(String date_str, String old_format, String new_format) {
        SimpleDateFormat sdf = new SimpleDateFormat(old_format);
        try {
            Date d = sdf.parse(date_str);
            sdf.applyPattern(new_format);
            date_str = sdf.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date_str;
    }

    /**
     * Returns milliseconds since the epoch as a decimal string, with the input read in the default
     * time zone. "0" also serves as the failure value.
     */
    public static String getMillisecond(String date_str) {
        SimpleDateFormat sdf = new SimpleDateFormat(datetime_format);
        String milliSec = "0";
        try {
            Date d = sdf.parse(date_str);
            milliSec = d.getTime() + "";
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return milliSec;
    }
}
