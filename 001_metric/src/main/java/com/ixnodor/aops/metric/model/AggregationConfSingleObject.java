/*
 * Flat single-operator aggregation record outside the AggregationConfObject hierarchy, with Lombok
 * accessors. Its metricId is an Integer, not a Long.
 */
package com.ixnodor.aops.metric.model;

import lombok.Data;

/**
 * 聚合规则：
 * 单算子指标 聚合配置
 **/
@Data
public class AggregationConfSingleObject {
    private String metricKey;
    private Integer metricId;
    private String metricCode;
    private String metricName;
    /**
     * 聚合函数
     */
    private String aggFunction;

    /**
     * 指标配置时间间隔转秒的值
     */
    private int inteval;
}
