/*
 * Pairs one metric key with tags with its time-series points and their summary statistics, using
 * Lombok-generated accessors.
 */
package com.ixnodor.aops.metric.model;

import java.util.List;

import lombok.Data;

@Data
public class DimensionMetricGraph {
    /**
     * 指标对应的带Tags的key
     */
    private String metricDimensionKey;
    /**
     * 指标对应的时间曲线图统计
     */
    private MetricStatistical metricStatistical;
    /**
     * 指标对应的时间曲线图数据
     */
    private List<MetricGraph> result;
}
