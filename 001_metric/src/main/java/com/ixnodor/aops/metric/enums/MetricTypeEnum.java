/*
 * Maps metric type codes 1 to 4 to the templates that read their time series. Callers resolve a
 * type with getMetricTypeEnumByValue, then take getMetricDataSql for a model instance or
 * getCallChainMetricDataSql for a call-chain node. Original metrics are bucketed into
 * ${interval}-second windows at query time. Single, compound and delta metrics share one
 * pre-aggregated pair of templates, so adding a derived type only needs a new code.
 */
package com.ixnodor.aops.metric.enums;

/**
 * 指标类型. Each type carries two Beetl SQL templates, rendered with an AlgorithmData as root: one
 * for the metric table (by target model and name, plus the optional ${dimensionConditionSql}, which
 * is "" or a run of " AND ..." conditions) and one for the call-chain aggregation table (by call
 * chain and node).
 */
public enum MetricTypeEnum {
    /**
     * metric_time is in milliseconds: it is divided by 1000 for bucketing and the bucket start is
     * multiplied back, e.g. metric_time 90500 with interval 60 falls in the 60-second bucket
     * stamped 60000. any() keeps one value per bucket rather than an average, and the range
     * excludes startTime but includes endTime.
     */
    ORIGINAL_METRIC(1,
            "SELECT toInt64(time)*1000 AS timestamp, any(metric_value) AS value FROM (SELECT toStartOfInterval(toDateTime(metric_time/1000), INTERVAL ${interval} SECOND) AS time, metric_value FROM `${dbName}`.`${tableName}` WHERE target_model = '${targetModel}' AND target_name = '${targetName}' AND metric_key = '${metricKey}' AND metric_time > ${startTime} AND metric_time <= ${endTime}${dimensionConditionSql} ORDER BY metric_time) GROUP BY time ORDER BY timestamp",
            "SELECT toInt64(time)*1000 AS timestamp, any(metric_value) AS value FROM (SELECT toStartOfInterval(toDateTime(metric_time/1000), INTERVAL ${interval} SECOND) AS time, metric_value FROM `${dbName}`.`${tableName}` WHERE call_chain_id = '${callChainId}' AND node_id = '${nodeId}' AND metric_key = '${metricKey}' AND metric_time > ${startTime} AND metric_time <= ${endTime} ORDER BY metric_time) GROUP BY time ORDER BY timestamp"),
    /**
     * The templates are read by qualified name because the constants come first; this works only
     * because they are compile-time constant strings, as a non-constant initializer would still be
     * null when the constants are built.
     */
    SINGLE_METRIC(2, MetricTypeEnum.DERIVED_SQL, MetricTypeEnum.DERIVED_CALL_CHAIN_SQL),
    COMPOUND_METRIC(3, MetricTypeEnum.DERIVED_SQL, MetricTypeEnum.DERIVED_CALL_CHAIN_SQL),
    /**
     * 增量指标
     */
    DELTA_METRIC(4, MetricTypeEnum.DERIVED_SQL, MetricTypeEnum.DERIVED_CALL_CHAIN_SQL);

    /**
     * Derived metrics are stored already aggregated, one point per metric_time.
     */
    private static final String DERIVED_SQL = "SELECT metric_time AS timestamp, any(metric_value) AS value FROM `${dbName}`.`${tableName}` WHERE target_model = '${targetModel}' AND target_name = '${targetName}' AND metric_key = '${metricKey}' AND metric_time > ${startTime} AND metric_time <= ${endTime}${dimensionConditionSql} GROUP BY metric_time ORDER BY timestamp";
    private static final String DERIVED_CALL_CHAIN_SQL = "SELECT metric_time AS timestamp, any(metric_value) AS value FROM `${dbName}`.`${tableName}` WHERE call_chain_id = '${callChainId}' AND node_id = '${nodeId}' AND metric_key = '${metricKey}' AND metric_time > ${startTime} AND metric_time <= ${endTime} GROUP BY metric_time ORDER BY timestamp";

    private int value;
    private String metricDataSql;
    private String callChainMetricDataSql;

    MetricTypeEnum(int value, String metricDataSql, String callChainMetricDataSql) {
        this.value = value;
        this.metricDataSql = metricDataSql;
        this.callChainMetricDataSql = callChainMetricDataSql;
    }

    public int getValue() {
        return this.value;
    }

    public String getMetricDataSql() {
        return metricDataSql;
    }

    public String getCallChainMetricDataSql() {
        return callChainMetricDataSql;
    }

    /**
     * Returns null for a code with no type, e.g. 0 or 5.
     */
    public static MetricTypeEnum getMetricTypeEnumByValue(int value) {
        for (MetricTypeEnum metricTypeEnum : MetricTypeEnum.values()) {
            if (metricTypeEnum.getValue() == value) {
                return metricTypeEnum;
            }

        }
        return null;
    }

}
