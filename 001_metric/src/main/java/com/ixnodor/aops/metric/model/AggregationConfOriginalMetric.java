/*
 * Original-metric aggregation config with no fields beyond the base. Its constructor forwards
 * interval, seconds and type unchanged.
 */
package com.ixnodor.aops.metric.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 聚合规则：
 * 原始指标 聚合配置
 **/
@Data
@NoArgsConstructor
public class AggregationConfOriginalMetric extends AggregationConfObject {
    public AggregationConfOriginalMetric(String interval, Long intervalSeconds, int metricType) {
        super(interval, intervalSeconds, metricType);
    }
}
