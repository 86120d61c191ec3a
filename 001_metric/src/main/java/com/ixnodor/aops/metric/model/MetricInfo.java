/*
 * Describes one metric: its identifiers, display name, aggregation function and dimension
 * configuration.
 */
package com.ixnodor.aops.metric.model;

import lombok.Data;

@Data
public class MetricInfo {
    private String key;
    private Long metricId;
    private String metricCode;
    private String metricName;
    private String aggFunction;//聚合函数名称
    private DimensionConfig dimensionConfig;

}
