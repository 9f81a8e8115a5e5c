/*
 * Provides string checks and the short time labels shown in message lists.
 */
package com.brinerex.hedaplatform.unity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 字符串工具。
 */
public class StringUtil {

    /** 非 null 且去掉首尾空白后不为空 */
    public static boolean isNotEmpty(String s) {
        // Because of trim(), a string of only spaces counts as empty.
        return s != null && s.trim().length() > 0;
    }

    /**
     * 消息列表的时间：今天 "HH:mm"，昨天 "昨天 HH:mm"，今年 "MM-dd HH:mm"，更早 "yyyy-MM-dd"。
     * time 为 "yyyy-MM-dd HH:mm:ss"，解析不了时原样返回。
     */
    public static String getChatTime(String time) {
        Date date;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
        } catch (Exception e) {
            // parse(null) also throws, so null input returns an empty string instead of null.
            return time == null ? "" : time;
        }
        Calendar c = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        c.setTime(date);
        int days = DateUtil.getGapCount(date, now.getTime());
        String hm = new SimpleDateFormat("HH:mm").format(date);
        // The day gap from DateUtil.getGapCount is checked before the year, so gaps of 0 and 1 are
        // labelled first; other dates in this year drop the year, and older ones drop the time.
        if (days == 0) {
            return hm;
        } else if (days == 1) {
            return "昨天 " + hm;
        } else if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            return new SimpleDateFormat("MM-dd HH:mm").format(date);
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
