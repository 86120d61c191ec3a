/*
 * Chooses an aggregation step for a query window. The window in milliseconds is truncated to whole
 * seconds, and the constants are scanned in declaration order for the first range that holds it.
 * That entry's step is raised to the caller's current interval if it is smaller, and the result is
 * returned in milliseconds. The two public methods differ in range bounds, (min, max] versus [min,
 * max), and the second can swap one entry's step for a caller-given value. A window that matches
 * no range falls back to the last constant's step.
 */
package com.ixnodor.aops.monitor.enums;

import java.util.concurrent.TimeUnit;

/**
 * Describe:
 * 时间范围的间隔表
 */
public enum AggregationInterval {
    /**
     * 大于0秒，小于等于12小时，间隔 10 秒
     */
    ITEM_0(0, 43200, 10),
    /**
     * 大于0秒，小于等于12小时，间隔 60 秒
     */
    ITEM_1(0, 43200, 60),
    /**
     * 大于12小时，小于等于24小时，间隔 60 秒
     */
    ITEM_2(43200, 86400, 60),
    /**
     * 大于24小时，小于等于72小时，间隔 300 秒
     */
    ITEM_3(86400, 259200, 300),
    /**
     * 大于72小时，小于等于168小时，间隔 900 秒
     */
    ITEM_4(259200, 604800, 900),
    /**
     * 大于168小时，小于等于360小时，间隔 1800 秒
     */

    ITEM_5(604800, 1296000, 1800),
    /**
     * 大于360小时，小于等于30天， 间隔 3600
     */
    ITEM_6(1296000, 2592000, 3600);

    /**
     * Range bounds and step, all in seconds; they are set once per constant and have no setters.
     */
    private long minSeconds;
    private long maxSeconds;
    private long intervalSeconds;

    AggregationInterval(long minSeconds, long maxSeconds, long intervalSeconds) {
        this.minSeconds = minSeconds;
        this.maxSeconds = maxSeconds;
        this.intervalSeconds = intervalSeconds;
    }

    public long getMinSeconds() {
        return minSeconds;
    }

    public long getMaxSeconds() {
        return maxSeconds;
    }

    public long getIntervalSeconds() {
        return intervalSeconds;
    }

    /**
     * 获取聚合间隔 ms
     */
    public static long getAggregationIntervalMs(long timeMsWindows, long currentIntervalMs) {
        AggregationInterval[] values = values();
        // Example: a 2-hour window (7200000 ms) matches the first constant and gives 10 s,
        // returned as 10000 ms unless currentIntervalMs is larger.
        long intervalSeconds = getIntervalSeconds(timeMsWindows, currentIntervalMs , values);
        return TimeUnit.MILLISECONDS.convert(intervalSeconds, TimeUnit.SECONDS);
    }

    /**
     * 获取聚合间隔ms，并将指定项的间隔替换为 replaceIntervalSeconds
     */
    public static long getAggregationIntervalMs(long timeMsWindows, long currentIntervalMs, AggregationInterval aggregationInterval, long replaceIntervalSeconds) {
        AggregationInterval[] values = values();
        // Ranges are [min, max) here, so a window of exactly 43200 s picks ITEM_2 (60 s), while
        // getIntervalSeconds picks ITEM_0 (10 s). The replacement holds for this call alone.
        long intervalSeconds = getTimeAxisIntervalSeconds(timeMsWindows, currentIntervalMs, values, aggregationInterval, replaceIntervalSeconds);
        return TimeUnit.MILLISECONDS.convert(intervalSeconds, TimeUnit.SECONDS);
    }

    /**
     * The scan uses the left-open range (min, max], so a window of 0 s or of more than 2592000 s
     * matches nothing and keeps the last constant's 3600 s default.
     */
    private static long getIntervalSeconds(long timeMsWindows, long currentIntervalMs, AggregationInterval[] values) {
        long intervalSeconds = values[values.length - 1].intervalSeconds;
        // The conversion truncates, so 43200999 ms becomes 43200 s and still falls in the first
        // range.
        long timeSecondsWindows = TimeUnit.SECONDS.convert(timeMsWindows, TimeUnit.MILLISECONDS);
        long currentIntervalSeconds = TimeUnit.SECONDS.convert(currentIntervalMs, TimeUnit.MILLISECONDS);
        for (int i = 0; i < values.length; i++) {
            if (timeSecondsWindows > values[i].getMinSeconds()
                    && timeSecondsWindows <= values[i].getMaxSeconds()) {
                intervalSeconds = values[i].getIntervalSeconds();
                break;
            }
        }
        // The result never drops below the current interval: a 1-hour window picks 10 s, but with
        // currentIntervalMs 60000 the result is 60 s.
        if (intervalSeconds < currentIntervalSeconds) {
            intervalSeconds = currentIntervalSeconds;
        }
        return intervalSeconds;
    }

    private static long getTimeAxisIntervalSeconds(long timeMsWindows, long currentIntervalMs, AggregationInterval[] values,
                                                   AggregationInterval aggregationInterval, long replaceIntervalSeconds) {
        // The default also honours the replacement, so replacing the last constant affects windows
        // that match no range.
        long intervalSeconds = values[values.length - 1] == aggregationInterval ? replaceIntervalSeconds : values[values.length - 1].intervalSeconds;
        long timeSecondsWindows = TimeUnit.SECONDS.convert(timeMsWindows, TimeUnit.MILLISECONDS);
        long currentIntervalSeconds = TimeUnit.SECONDS.convert(currentIntervalMs, TimeUnit.MILLISECONDS);
        for (int i = 0; i < values.length; i++) {
            // Left-closed bounds let a 0 s window match the first constant, whereas
            // getIntervalSeconds sends it to the default.
            if (timeSecondsWindows >= values[i].getMinSeconds()
                    && timeSecondsWindows < values[i].getMaxSeconds()) {
                // Example: replacing the first constant with 30 s turns a 1-hour window's 10 s
                // into 30 s.
                intervalSeconds = values[i] == aggregationInterval ? replaceIntervalSeconds : values[i].getIntervalSeconds();
                break;
            }
        }
        if (intervalSeconds < currentIntervalSeconds) {
            intervalSeconds = currentIntervalSeconds;
        }
        return intervalSeconds;
    }
}
