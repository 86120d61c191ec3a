/*
 * Aggregation settings for a delta metric. The explicit metrics setter replaces the Lombok one, so
 * both code and Jackson deserialization copy the first entry's id, code and name into the flat
 * fields.
 */
package com.ixnodor.aops.monitor.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class AggregationConfDeltaMetric extends AggregationConfObject implements Serializable {

    private Long metricId;

    private String metricCode;

    private String metricName;

    private List<MetricInfo> metrics;

    /**
     * Primitive long, so it is 0 rather than null when the input omits it.
     */
    private long allowedLateness;

    /**
     * timeUnit，second,minute,hour
     */
    private String timeUnit = "SECOND";



    public void setMetrics(List<MetricInfo> metrics) {
        this.metrics = metrics;
        // 取第一个指标的信息
        if (CollectionUtils.isNotEmpty(metrics)) {
            // An empty or null list leaves the earlier id, code and name untouched. For example,
            // setting [m1, m2] copies only m1's values and ignores m2.
            metricId=metrics.get(0).getMetricId();
            metricCode=metrics.get(0).getMetricCode();
            metricName=metrics.get(0).getMetricName();
        }
    }
}
