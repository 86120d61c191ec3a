/*
 * Carries a dimension lookup filter made of one data source, one model, one dimension key and a
 * list of metric keys.
 */
package com.ixnodor.aops.metric.model;

import java.util.List;

import lombok.Data;

@Data
public class DimensionQuery {
    /**
     * 数据源ID
     */
    private Long dataSourceId;
    /**
     * 指标key集合
     */
    private List<String> metricKeys;
    /**
     * 模型ID
     */
    private String modelId;
    /**
     * 维度key值
     */
    private String dimensionKey;
}
