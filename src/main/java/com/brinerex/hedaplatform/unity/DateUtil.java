package com.brinerex.hedaplatform.unity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具。时间戳一律为秒。
 */
public class DateUtil {
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** 当前时间加 offset 天，按 pattern 格式化 */
    public static String getCurrentDate(String pattern, int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return format(c.getTime(), pattern);
    }

    /** "yyyy-MM" */
    public static String getCurrentMonth() {
        return format(new Date(), "yyyy-MM");
    }

    /** "yyyy-MM-dd" */
    public static String getCurrentStringTime() {
        return format(new Date(), "yyyy-MM-dd");
    }

    /** "yyyy" */
    public static String getCurrentStringYear() {
        return format(new Date(), "yyyy");
    }

    /** 两个日期相差的天数（按日历日） */
    public static int getGapCount(Date start, Date end) {
        long s = midnight(start).getTimeInMillis();
        long e = midnight(end).getTimeInMillis();
        return (int) Math.round((e - s) / (24 * 60 * 60 * 1000.0));
    }

    /** 两个日期相差的月数 */
    public static int dateIntervalMonth(Date d1, Date d2) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(d1);
        c2.setTime(d2);
        return (c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR)) * 12
                + c2.get(Calendar.MONTH) - c1.get(Calendar.MONTH);
    }

    /** 按 pattern 解析 date，返回秒；解析不了返回 0 */
    public static long getTime(String pattern, String date) {
        return getTime(new SimpleDateFormat(pattern), date);
    }

    public static long getTime(SimpleDateFormat sdf, String date) {
        try {
            return sdf.parse(date).getTime() / 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    /** 今天零点（秒） */
    public static long getTodayMin() {
        return dayMin(0);
    }

    public static long getYesterdayMin() {
        return dayMin(-1);
    }

    public static long getTomorrowMin() {
        return dayMin(1);
    }

    private static long dayMin(int offset) {
        Calendar c = midnight(new Date());
        c.add(Calendar.DAY_OF_MONTH, offset);
        return c.getTimeInMillis() / 1000;
    }

    private static Calendar midnight(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** 秒时间戳转字符串；format 为空时用 "yyyy-MM-dd HH:mm:ss"，seconds 不是数字时返回 "" */
    public static String timeStamp2Date(String seconds, String format) {
        if (format == null || format.length() == 0) {
            format = DEFAULT_PATTERN;
        }
        try {
            return format(new Date(Long.valueOf(seconds.trim()) * 1000), format);
        } catch (Exception e) {
            return "";
        }
    }
}
