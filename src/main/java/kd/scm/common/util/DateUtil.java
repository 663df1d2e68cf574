/*
 * Converts between Date and text with SimpleDateFormat, defaulting to yyyy-MM-dd HH:mm:ss, and
 * shifts dates by days or weeks with Calendar. A new formatter is built per call, so calls on
 * several threads do not share formatter state.
 */
package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 日期按格式转为字符串，格式为空时用yyyy-MM-dd HH:mm:ss
     */
    public static String date2str(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // Formats in the JVM's default time zone and locale.
        return new SimpleDateFormat(pattern == null || pattern.isEmpty() ? DEFAULT_PATTERN : pattern).format(date);
    }

    /**
     * 字符串按格式转为日期，格式为空时用yyyy-MM-dd HH:mm:ss，空串或格式不符时为null
     */
    public static Date string2date(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing; only text the pattern cannot match gives null.
            return new SimpleDateFormat(pattern == null || pattern.isEmpty() ? DEFAULT_PATTERN : pattern).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 日期加减天数（负数为之前）
     */
    public static Date getDateByOffsetDay(Date date, int days) {
        // Works in the default time zone, so adding days keeps the wall-clock time across
        // daylight-saving changes; a null date throws NullPointerException.
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(java.util.Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * 日期加减周数（负数为之前）
     */
    public static Date addWeek(Date date, int weeks) {
        // For example, weeks = -2 moves the date back 14 days.
        return getDateByOffsetDay(date, weeks * 7);
    }
}
