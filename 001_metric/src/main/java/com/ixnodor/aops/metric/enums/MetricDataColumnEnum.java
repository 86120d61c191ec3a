/*
 * Holds one column name of the metric data table, so callers get metric_value through getValue
 * instead of a literal.
 */
package com.ixnodor.aops.metric.enums;

/**
 * 指标数据表列名
 */
public enum MetricDataColumnEnum {

    METRIC_VALUE("metric_value");

    private final String value;

    MetricDataColumnEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
