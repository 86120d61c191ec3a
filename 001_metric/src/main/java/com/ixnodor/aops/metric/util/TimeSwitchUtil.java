/*
 * Turns a count of seconds into Chinese text of days, hours, minutes and seconds, leaving out
 * units that are zero.
 */
package com.ixnodor.aops.metric.util;

/**
 * 秒转换为时间
 */
public class TimeSwitchUtil {
    public static String secondToTime(long second) {
        final StringBuilder time = new StringBuilder();
        long days = second / 86400;            //转换天数
        second = second % 86400;            //剩余秒数
        long hours = second / 3600;            //转换小时
        second = second % 3600;                //剩余秒数
        long minutes = second / 60;            //转换分钟
        second = second % 60;                //剩余秒数
        // Example: 90061 gives 1天1小时1分钟1秒 and 3600 gives 1小时; zero or negative input gives an
        // empty string.
        if (days > 0) {
            time.append(days).append("天");
        }
        if (hours > 0) {
            time.append(hours).append("小时");
        }
        if (minutes > 0) {
            time.append(minutes).append("分钟");
        }
        if (second > 0) {
            time.append(second).append("秒");
        }
        return time.toString();
    }
}
