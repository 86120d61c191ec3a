package com.ixnodor.aops.metric.enums;

/**
 * Field names of the metric-key hashes "&lt;model&gt;_&lt;metricKey&gt;" and
 * "&lt;model&gt;_&lt;targetName&gt;_&lt;metricKey&gt;". TARGET_KEY holds the metric code, TARGETKEY the
 * metric key, SCOPE the scope as text and TARGET_LIST a JSON array of target names.
 */
public enum MetricKeyRedisMapEnum {

    MODEL("model"),
    TARGET_KEY("target_key"),
    METRICNAME("metric_name"),
    TARGETKEY("targetkey"),
    SCOPE("scope"),
    TARGET_LIST("target_list");

    private final String value;

    MetricKeyRedisMapEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
