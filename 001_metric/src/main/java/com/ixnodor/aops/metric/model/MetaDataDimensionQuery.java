/*
 * Conditions for looking up dimensions by model, a list of metric keys and a time range.
 */
package com.ixnodor.aops.metric.model;

import lombok.Data;

import java.util.List;

/**
 * 按模型与指标key查询指标维度（标签）的条件
 */
@Data
public class MetaDataDimensionQuery {

    private String modelId;

    private List<String> metricKeys;

    private Long startTime;

    private Long endTime;
}
