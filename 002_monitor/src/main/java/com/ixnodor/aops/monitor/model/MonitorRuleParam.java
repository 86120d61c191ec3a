/*
 * Plain Lombok data holder for a monitoring rule's granularity, period in seconds, time
 * coefficient and deletion flag.
 */
package com.ixnodor.aops.monitor.model;

import lombok.Data;

@Data
public class MonitorRuleParam {
    /**
     * 粒度(1s/5s/15s/1m/5m)
     */
    private String granularity;

    /**
     * 周期(s)
     */
    private int modulo;

    /**
     * 时间系数
     */
    private int divisor;

    /**
     * 是否废弃
     */
    private int isDeleted;
}
