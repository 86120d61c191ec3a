/*
 * Maps the length of a queried time window to the aggregation step used for it; each constant
 * holds a (min, max] window range and a step, all in seconds. getAggregationIntervalMs scans the
 * constants in declaration order and returns the first matching step in milliseconds, never below
 * the caller's current interval.
 */
package com.ixnodor.aops.metric.enums;

import java.util.concurrent.TimeUnit;

/**
 * 聚合间隔，保留多少时间段，就用多大的间隔在做聚合
 * 单位s
 */
public enum AggregationInterval {

    ITEM_1(0,12 * 60 * 60, 1 * 60),
    ITEM_2(12 * 60 * 60,24 * 60 * 60, 1 * 60),
    ITEM_3(24 * 60 * 60, 3 * 24 * 60 * 60, 5 * 60),
    ITEM_4(3 * 24 * 60 * 60, 7 * 24 * 60 * 60, 15 * 60),
    ITEM_5(7 * 24 * 60 * 60, 15 * 24 * 60 * 60, 30 * 60),
    ITEM_6(15 * 24 * 60 * 60, 30 * 24 * 60 * 60, 60 * 60);

    private long minSeconds;
    private long maxSeconds;
    private long intervalSeconds;

    AggregationInterval(long minSeconds, long maxSeconds,long intervalSeconds) {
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
     * Example: a 2-day window with a 60000 ms current interval matches ITEM_3 and returns 300000
     * ms. Windows under one second truncate to 0 and, like windows over 30 days, fall back to the
     * last step of 3600 s.
     */
    public static long getAggregationIntervalMs(long timeMsWindows,long currentIntervalMs) {

        AggregationInterval[] values = AggregationInterval.values();
        //默认最大间隔
        long intervalSeconds = values[values.length -1].intervalSeconds;
        long timeSecondsWindows = TimeUnit.SECONDS.convert(timeMsWindows,TimeUnit.MILLISECONDS);
        long currentIntervalSeconds = TimeUnit.SECONDS.convert(currentIntervalMs,TimeUnit.MILLISECONDS);

        for (int i = 0; i < values.length; i++) {
            if (timeSecondsWindows > values[i].getMinSeconds() &&
                    timeSecondsWindows <= values[i].getMaxSeconds()) {
                intervalSeconds = values[i].getIntervalSeconds();
                break;
            }
        }

        //不能比本来的间隔还小
        if (intervalSeconds < currentIntervalSeconds) {
            intervalSeconds = currentIntervalSeconds;
        }

        return TimeUnit.MILLISECONDS.convert(intervalSeconds,TimeUnit.SECONDS);
    }



}
