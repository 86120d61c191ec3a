/*
 * Abstract base for every metric aggregation config. Jackson reads the existing metricType
 * property to pick the subclass. Because visible is true, the same value also fills the metricType
 * field. The interval is kept both as text and as seconds.
 */
package com.ixnodor.aops.metric.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 聚合规则：
 * 指标 聚合配置
 **/
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "metricType", visible = true)
@JsonSubTypes({
        // Type names are the metricType values as text. Any other value matches no subtype, so
        // Jackson fails deserialization by default.
        @JsonSubTypes.Type(value = AggregationConfOriginalMetric.class, name = "1"),
        @JsonSubTypes.Type(value = AggregationConfSingleMetric.class, name = "2"),
        @JsonSubTypes.Type(value = AggregationConfCompoundMetric.class, name = "3"),
        @JsonSubTypes.Type(value = AggregationConfDeltaMetric.class, name = "4"),
})
public abstract class AggregationConfObject {
    /**
     * 指标配置时间间隔
     */
    private String interval;

    /**
     * 指标配置时间间隔转秒的值
     */
    private Long intervalSeconds;

    /**
     * 算子类型：
     * 1、原始指标
     * 2、单算子指标
     * 3、复合算子指标
     * 4、跨算子指标
     */
    private int metricType;


}
