/*
 * Converts interval strings made of days, hours, minutes and seconds, such as "1d2h30m", into
 * seconds or milliseconds, and rewrites intervals for the algorithm side.
 */
package com.ixnodor.aops.monitor.util;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.MutablePeriod;
import org.joda.time.format.PeriodFormatterBuilder;
import org.joda.time.format.PeriodParser;

/**
 * Joda Time Utils
 */
public class TimeIntervalUtils {

    private TimeIntervalUtils() {
    }

    public static long toSeconds(String duration) {
        // Each unit is a number followed by its suffix, in the fixed order d, h, m, s. Any unit
        // may be left out, so "1h30s" also parses.
        PeriodParser parser = new PeriodFormatterBuilder()
                .appendDays()
                .appendSuffix("d")
                .appendHours()
                .appendSuffix("h")
                .appendMinutes()
                .appendSuffix("m")
                .appendSeconds()
                .appendSuffix("s")
                .toParser();

        MutablePeriod period = new MutablePeriod();
        parser.parseInto(period, duration, 0, Locale.getDefault());
        // The parsed period is measured from the epoch as a DateTime in the default zone. For
        // example, "1m" gives 60 and "1h30m" gives 5400.
        return period.toDurationFrom(new DateTime(0)).getStandardSeconds();
    }

    public static long toMilliSeconds(String duration) {
        // For example, "1m" gives 60 seconds, which converts to 60000 milliseconds.
        return TimeUnit.MILLISECONDS.convert(toSeconds(duration), TimeUnit.SECONDS);
    }

    public static void main(String[] args) {
        // Prints 60.
        System.out.println(toSeconds("1m"));
    }

    public static   String transformAlgorithmInterval(String metricInterval) {
        if(metricInterval.contains("m")){
            // 算法中使用的聚合时间，把“m”转换为“min”
            metricInterval = metricInterval.replace("m", "min");
        }
        return metricInterval;
    }
}
