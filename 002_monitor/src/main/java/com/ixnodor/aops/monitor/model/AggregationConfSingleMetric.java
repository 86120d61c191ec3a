/*
 * Aggregation settings for a single-operator metric. setMetrics copies id, code, name and
 * aggregation function from the first MetricInfo into flat fields. Those fields mirror element 0
 * only.
 */
package com.ixnodor.aops.monitor.model;

import java.util.List;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;

/**
 * 聚合规则：
 * 单算子指标 聚合配置
 **/
@Data
public class AggregationConfSingleMetric extends AggregationConfObject {
    private Long metricId;
    private String metricCode;
    private String metricName;
    /**
     * 聚合函数
     */
    private String aggFunction;

    /**
     * 此聚合配置关联的监控项
     */
    private List<MetricInfo> metrics;

    public void setMetrics(List<MetricInfo> metrics){
        this.metrics = metrics;
        // A null or empty list is stored, but the flat fields keep their previous values rather
        // than being cleared.
        if(CollectionUtils.isNotEmpty(metrics)){
            this.metricId = metrics.get(0).getMetricId();
            this.aggFunction = metrics.get(0).getAggFunction();
            this.metricCode = metrics.get(0).getMetricCode();
            this.metricName = metrics.get(0).getMetricName();
        }
    }

    /**
     *  延迟时间 配置
     */
    private long allowedLateness;

    /**
     * 窗口时间单位(默认: 秒)
     */
    private String timeUnit = "SECOND";
}
