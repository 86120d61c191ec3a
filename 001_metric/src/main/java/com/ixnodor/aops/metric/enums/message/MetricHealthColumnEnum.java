/*
 * Lists the six column names used for metric health records; each constant keeps its column
 * string, and getColumnValue returns it unchanged.
 */
package com.ixnodor.aops.metric.enums.message;

public enum  MetricHealthColumnEnum {

    METRIC_MODEL("metric_model"),
    METRIC_KEY("metric_key"),
    TARGET_NAME("target_name"),
    METRIC_TIME("metric_time"),
    METRIC_HEALTH_VALUE("metric_health_value"),
    METRIC_TAGS("metric_tags"),
    ;

    private String  columnValue;

    MetricHealthColumnEnum(String columnValue) {
        this.columnValue = columnValue;
    }

    public String getColumnValue() {
        return columnValue;
    }
}
