/*
 * Holds the parameters of a metric metadata query. These are model and target names, a main time
 * window plus comparison and relevant windows, metric keys, dimension configs, aggregation type,
 * interval and tags. Lombok generates the no-arg constructor and accessors for every field. The
 * two explicit constructors fill only core fields, so the rest are assigned afterwards through
 * setters.
 */
package com.ixnodor.aops.metric.entity;

import com.ixnodor.aops.metric.model.DimensionConfig;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class OriginalMetricMetadataQuery {

    /**
     * 被依赖(子模型) 实例名称列表
     */
    private List<String> targetNames;


    private String targetName;

    /**
     * 模型ID
     */
    private String modelId;

    /**
     * 开始时间
     */
    private long startTime;

    /**
     * 结束时间
     */
    private long endTime;

    /**
     * 效比开始时间
     */
    private long compareStartTime;

    /**
     * 效比结束时间
     */
    private long compareEndTime;

    /**
     * 指标
     */
    private String metricKey;

    /**
     * Neither constructor sets this list, so it stays null until setMetricKeys is called.
     */
    private List<String> metricKeys;

    /**
     * 维度json
     */
    private DimensionConfig dimensionConfig;

    /**
     * 计算方式
     */
    private String aggrType;

    /**
     * 时间颗粒度
     */
    private Long intervalSeconds;

    /**
     * 关联指标
     */
    private String relevantMetricKey;

    /**
     * 维度json
     */
    private DimensionConfig relevantDimensionConfig;


    /**
     * 关联开始时间
     */
    private long relevantStartTime;

    /**
     * 关联结束时间
     */
    private long relevantEndTime;

    /**
     * Lombok finds this hand-written getter and skips generating its own, though it still
     * generates the setter.
     */
    public long getAggregationIntervalMs() {
        return aggregationIntervalMs;
    }

    /**
     * 聚合的颗粒度
     */
    private long aggregationIntervalMs;

    /**
     * 标签
     */
    private List<String> tags;

    public OriginalMetricMetadataQuery(String modelId, long startTime, long endTime, Long intervalSeconds, String metricKey) {
        this.modelId = modelId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.intervalSeconds = intervalSeconds;
        this.metricKey = metricKey;
    }

    /**
     * Leaves intervalSeconds, metricKey and other object fields null, and the remaining long
     * windows at 0.
     */
    public OriginalMetricMetadataQuery(String modelId, long startTime, long endTime) {
        this.modelId = modelId;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
