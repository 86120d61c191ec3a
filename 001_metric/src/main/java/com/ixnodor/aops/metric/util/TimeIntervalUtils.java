/*
 * Converts interval strings such as 60m into seconds, milliseconds, or a unit with its number, and
 * formats doubles with a precision chosen by magnitude. Both interval parsers are built from the
 * same Joda-Time pattern of months M, weeks w, days d, hours h, minutes m and seconds s, each
 * number followed by its suffix. getAlgorithmIntervalNumber and getAlgorithmIntervalUnit take the
 * unit from AlgorithmIntervalEnum.toEmumByLikeLocalUnit.
 */
package com.ixnodor.aops.metric.util;

import com.ixnodor.aops.metric.enums.AlgorithmIntervalEnum;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.MutablePeriod;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.joda.time.format.PeriodParser;

public class TimeIntervalUtils {

    private TimeIntervalUtils() {}

    public static long toSeconds(String duration) {
        final PeriodParser parser = new PeriodFormatterBuilder()
                .appendMonths().appendSuffix("M")
                .appendWeeks().appendSuffix("w")
                .appendDays().appendSuffix("d")
                .appendHours().appendSuffix("h")
                .appendMinutes().appendSuffix("m")
                .appendSeconds().appendSuffix("s")
                .toParser();
        final MutablePeriod period = new MutablePeriod();
        parser.parseInto(period, duration, 0, Locale.getDefault());
        // Months and weeks have no fixed length, so the period is laid out from the epoch instant
        // in the default time zone to get an exact number of seconds.
        return period.toDurationFrom(new DateTime(0)).getStandardSeconds();
    }

    public static long toMilliSeconds(String duration) {
        // For example, 90 seconds becomes 90000 milliseconds; TimeUnit.convert saturates at
        // Long.MAX_VALUE instead of overflowing.
        return TimeUnit.MILLISECONDS.convert(toSeconds(duration), TimeUnit.SECONDS);
    }

    /**
     * 获取算法间隔频率的数字部分
     * @param interval
     * @return
     */
    public static Integer getAlgorithmIntervalNumber(String interval){
        final PeriodFormatter parser = new PeriodFormatterBuilder()
                .appendMonths().appendSuffix("M")
                .appendWeeks().appendSuffix("w")
                .appendDays().appendSuffix("d")
                .appendHours().appendSuffix("h")
                .appendMinutes().appendSuffix("m")
                .appendSeconds().appendSuffix("s")
        .toFormatter();
        // MutablePeriod.parse throws IllegalArgumentException when the text does not match the
        // pattern.
        final MutablePeriod parse = MutablePeriod.parse(interval, parser);
        AlgorithmIntervalEnum algorithmIntervalEnum = AlgorithmIntervalEnum.toEmumByLikeLocalUnit(interval);
        // Only the field for the matched unit is returned; other units give null, and a null enum
        // makes this switch throw NullPointerException.
        switch (algorithmIntervalEnum){
            case SECOND: return parse.getSeconds();
            case MINUTE: return parse.getMinutes();
            case HOUR: return parse.getHours();
            case DAY: return parse.getDays();
            default: return null;
        }
    }


    public static void main(String[] args) {
            String interval = "60m";
        String algorithmIntervalUnit = getAlgorithmIntervalUnit(interval);
        final Integer algorithmIntervalNumber = getAlgorithmIntervalNumber(interval);
        System.out.println(algorithmIntervalUnit);
        System.out.println(algorithmIntervalNumber);
    }

    public static String getAlgorithmIntervalUnit(String duration){
        AlgorithmIntervalEnum algorithmIntervalEnum = AlgorithmIntervalEnum.toEmumByLikeLocalUnit(duration);
        // Returns the enum constant name, such as SECOND or MINUTE, not the suffix letter.
        return algorithmIntervalEnum.name();
    }

    /**
     * 预警时间间隔 m -> min
     * @param metricInterval
     * @return
     */
    public static String transformAlgorithmInterval(String metricInterval){
        // String.replace changes every m, so "5m" becomes "5min"; text without an m is returned
        // unchanged.
        if (metricInterval.contains("m")){
            metricInterval = metricInterval.replace("m", "min");
        }
        return metricInterval;
    }

    /**
     *  (-1, 1) 之间的数保留 smallDigits 位小数, 其余的数保留 largeDigits 位小数
     * @param value
     * @return
     */
    public static String getValue(double value , int smallDigits, int largeDigits) {
        // The number instance follows the default locale, so the grouping and decimal marks depend
        // on it.
        NumberFormat df = NumberFormat.getNumberInstance();
        df.setRoundingMode(RoundingMode.HALF_UP);
        String restult = "";

        // Example: getValue(0.12345, 3, 1) gives 0.123, while 1234.56 with the same digits gives
        // 1,234.6 in an English locale; exactly -1 and 1 use largeDigits.
        if (-1 < value && value < 1) {
            df.setMinimumFractionDigits(smallDigits);
            df.setMaximumFractionDigits(smallDigits);
            restult = df.format(value);
            return restult;
        } else {
            df.setMinimumFractionDigits(largeDigits);
            df.setMaximumFractionDigits(largeDigits);
            restult = df.format(value);
            return restult;
        }
    }

}
