package com.ixnodor.aops.metric.enums;

/**
 * 派生指标计算方式, matched by name() against the configured compute type.
 */
public enum DerivedMetricComputeTypeEnum {

    /**
     * 定时SQL计算(xxl-job)
     */
    SCHEDULED_SQL,
    /**
     * Flink流式计算
     */
    FLINK

}
