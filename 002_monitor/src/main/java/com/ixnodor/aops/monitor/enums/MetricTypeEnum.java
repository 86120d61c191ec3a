/*
 * Pairs each metric type code with a SQL query template. The template reads one metric's time
 * series for one target, filtered by model, name, key and the range (startTime, endTime]. The
 * ${...} placeholders must be substituted before the text can run.
 */
package com.ixnodor.aops.monitor.enums;

public enum MetricTypeEnum {
    /**
     * Buckets rows by interval seconds. metric_time is in milliseconds, so 125000 becomes 125 s
     * and falls into a 60 s bucket starting at 120. That bucket comes back as timestamp 120000,
     * with one arbitrary value per bucket.
     */
    ORIGINAL_METRIC(1, "SELECT toInt64(time)*1000 AS timestamp, any(metric_value) AS value FROM (SELECT toStartOfInterval(toDateTime(metric_time/1000), INTERVAL ${interval} SECOND) AS time, metric_value FROM `${dbName}`.`${tableName}` WHERE target_model = '${targetModel}' AND target_name = '${targetName}' AND metric_key = '${metricKey}' AND metric_time > ${startTime} AND metric_time <= ${endTime} ORDER BY metric_time) GROUP BY time ORDER BY timestamp"),
    /**
     * Returns one row per distinct raw metric_time, without bucketing.
     */
    SINGLE_METRIC(2, "SELECT metric_time AS timestamp, any(metric_value) AS value FROM `${dbName}`.`${tableName}` WHERE target_model = '${targetModel}' AND target_name = '${targetName}' AND metric_key = '${metricKey}' AND metric_time > ${startTime} AND metric_time <= ${endTime} GROUP BY metric_time ORDER BY timestamp"),
    COMPOUND_METRIC(3 , "SELECT metric_time AS timestamp, any(metric_value) AS value FROM `${dbName}`.`${tableName}` WHERE target_model = '${targetModel}' AND target_name = '${targetName}' AND metric_key = '${metricKey}' AND metric_time > ${startTime} AND metric_time <= ${endTime} GROUP BY metric_time ORDER BY timestamp");

    private int value;
    private String metricDataSql;

    MetricTypeEnum(int value, String metricDataSql) {
        this.value = value;
        this.metricDataSql = metricDataSql;
    }

    public int getValue() {
        return this.value;
    }

    public String getMetricDataSql() {
        return metricDataSql;
    }

    public static MetricTypeEnum getMetricTypeEnumByValue(int value) {
        for (MetricTypeEnum metricTypeEnum : MetricTypeEnum.values()) {
            if (metricTypeEnum.getValue() == value) {
                return metricTypeEnum;
            }

        }
        return null;
    }

}
