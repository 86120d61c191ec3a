/*
 * Describes an algorithm lab task: which metric and model to use, its dimension settings, the
 * algorithm condition and an optional start and end time.
 */
package com.ixnodor.aops.metric.model.doia;

import com.ixnodor.aops.metric.model.DimensionConfig;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricAlgorithmCondition;

import lombok.Data;

@Data
public class AlgorithmLabTaskRequest {
    private String metricId;
    private String modelId;
    private String targetName;
    private String metricCode;
    private String metricKey;
    private DimensionConfig dimensionConfig;
    private MetricAlgorithmCondition metricAlgorithmCondition;
    private Long startTime;
    private Long endTime;
}
