package com.melvovia.app.include;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and number text used by the screens and the server calls. Dates are in local time.
 */
public class Formatter {

	private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final String TIMESTAMP_FORMAT = "yyyyMMddHHmmss";

	private static SimpleDateFormat format(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US);
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" to a Date; null when the text does not match.
	 */
	public static Date formatDateTimeWithString(String str) {
		try {
			return format(DATETIME_FORMAT).parse(str);
		} catch (Exception e) {
			return null;
		}
	}

	public static String formatDateTimeToString(Date date) {
		return format(DATETIME_FORMAT).format(date);
	}

	/**
	 * "yyyy-MM-dd" (anything after the date is ignored) to a Date; null when the text does not match.
	 */
	public static Date formatDateWithString(String str) {
		try {
			return format(DATE_FORMAT).parse(str);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A Date as "yyyy-MM-dd"; "" for null.
	 */
	public static String formatUpdatetimeToString(Date date) {
		if (date == null) return "";
		return format(DATE_FORMAT).format(date);
	}

	/**
	 * A Date as "yyyyMMddHHmmss", the timestamp sent with the e-coupon requests.
	 */
	public static String formatTimeStampToString(Date date) {
		return format(TIMESTAMP_FORMAT).format(date);
	}

	/**
	 * A date-time with a zone, such as "2024-03-10T12:00:00Z", "2024-03-10T20:00:00+08:00" or
	 * "2024-03-10T12:00:00.000Z", as local "yyyy-MM-dd HH:mm:ss". Without a zone it is read as
	 * local time. "" when the text does not match.
	 */
	public static String formatTZDateTimeWithString(String str) {
		if (str == null) return "";
		String s = str.trim().replaceFirst("\\.\\d+", "");
		if (s.endsWith("Z") || s.endsWith("z")) {
			s = s.substring(0, s.length() - 1) + "+0000";
		} else {
			s = s.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		}
		Date date;
		try {
			date = format("yyyy-MM-dd'T'HH:mm:ssZ").parse(s);
		} catch (ParseException e) {
			try {
				date = format("yyyy-MM-dd'T'HH:mm:ss").parse(s);
			} catch (ParseException e2) {
				return "";
			}
		}
		return formatDateTimeToString(date);
	}

	/**
	 * A number with thousands separators, e.g. "1234567" gives "1,234,567"; text that is not a
	 * number is returned as it is.
	 */
	public static String formatPriceString(String str) {
		try {
			return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(new BigDecimal(str.trim()));
		} catch (Exception e) {
			return str;
		}
	}
}
