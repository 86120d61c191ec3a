/*
 * Converts between dates and strings: parses a string with a caller-given pattern through
 * Joda-Time, and formats an epoch-millisecond value as "yyyy-MM-dd HH:mm:ss" in the JVM's default
 * time zone.
 */
package com.ixnodor.aops.monitor.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class DateUtil {
    /**
     * Holds the same pattern text that ftf is built from.
     */
    public final static String PATTEREN_1 = "yyyy-MM-dd HH:mm:ss";

    /**
     * DateTimeFormatter is immutable and thread-safe, so one static instance serves every caller.
     */
    private static DateTimeFormatter ftf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 用joda-time按指定格式解析
     */
    public static Date strToDate(String dateTimeStr, String pattern) {
        // Joda-Time throws IllegalArgumentException when the text does not match the pattern.
        DateTime parse = DateTime.parse(dateTimeStr, DateTimeFormat.forPattern(pattern));
        return parse.toDate();
    }

    /**
     * 毫秒时间戳转为 yyyy-MM-dd HH:mm:ss 字符串（系统默认时区）
     */
    public static String longToDateString(long time) {
        // For example, 0 in a UTC zone gives "1970-01-01 00:00:00".
        return ftf.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault()));
    }
}
