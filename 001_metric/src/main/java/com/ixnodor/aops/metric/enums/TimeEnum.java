package com.ixnodor.aops.metric.enums;

import java.util.concurrent.TimeUnit;

/**
 * 窗口时间单位, matched by name against the aggregation config's timeUnit (default "SECOND").
 */
public enum TimeEnum {

    SECOND(TimeUnit.SECONDS),
    MINUTE(TimeUnit.MINUTES),
    HOUR(TimeUnit.HOURS),
    DAY(TimeUnit.DAYS);

    private final TimeUnit timeUnit;

    TimeEnum(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }

    public long toSeconds(long duration) {
        return timeUnit.toSeconds(duration);
    }
}
