/*
 * Holds the time range of a multi-dimension query and the curves it found. The curves are nested
 * first by query function, then by metric, then by aggregation dimension.
 */
package com.ixnodor.aops.monitor.model.multiDimension;

import com.ixnodor.aops.monitor.model.DimensionMetricGraph;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 多维曲线结果
 */
@Data
public class MultiDimensionGraphResult {

    private Long startTime;

    private Long endTime;

    /**
     * 查询函数名 -> 指标 -> 聚合维度 -> 曲线
     */
    private Map<String, Map<String, Map<String, List<DimensionMetricGraph>>>> dimensionMetricGraphListsMap;
}
