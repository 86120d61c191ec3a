/*
 * Abstract base of the metric aggregation configs. It holds the interval settings and the
 * metricType code that Jackson uses to choose which concrete subclass to build.
 */
package com.ixnodor.aops.monitor.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import lombok.Data;

/**
 * <p>Description: 按 metricType 反序列化为对应的指标聚合配置子类</p>
 */
@Data
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "metricType", visible = true)
@JsonSubTypes({
        // Each metricType code from 1 to 4 selects one subclass. For example, metricType 3 yields
        // AggregationConfCompoundMetric with its formula and base metrics.
        @JsonSubTypes.Type(value = AggregationConfOriginalMetric.class, name = "1"),
        @JsonSubTypes.Type(value = AggregationConfSingleMetric.class, name = "2"),
        @JsonSubTypes.Type(value = AggregationConfCompoundMetric.class, name = "3"),
        @JsonSubTypes.Type(value = AggregationConfDeltaMetric.class, name = "4")
})
public abstract class AggregationConfObject implements Serializable {

    private String interval;

    private Long intervalSeconds;

    // Because visible = true is set above, Jackson also copies the type id into this field instead
    // of consuming it. As a primitive int, it is 0 when unset.
    private int metricType;

}
