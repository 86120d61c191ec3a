/*
 * Serializable graph query holding a rule id, time range, target name and dimension config.
 */
package com.ixnodor.aops.monitor.model;

import java.io.Serializable;

import lombok.Data;

/**
 * Dubbo 接口的图表查询参数：按规则找到指标后查询其维度曲线
 */
@Data
public class MetricGraphModel implements Serializable {

    private Long ruleId;

    private Long startTime;

    private Long endTime;

    private String targetName;

    private DimensionConfig dimensionConfig;
}
