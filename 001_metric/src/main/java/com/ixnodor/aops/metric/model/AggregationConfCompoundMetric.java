package com.ixnodor.aops.metric.model;

import java.util.List;

import lombok.Data;

/**
 * 聚合规则：
 * 复合指标 聚合配置
 **/
@Data
public class AggregationConfCompoundMetric extends AggregationConfObject {
    /**
     * 此聚合配置关联的监控项
     */
    private List<MetricInfo> metrics;
    /**
     * 复合指标计算配置，计算公式
     */
    private String computeFormula;

    /**
     * 计算过程指标数据晚到的跨度间隔时间
     */
    private Long allowedLateness = 0L;


    /**
     * 窗口时间单位(默认: 秒)
     */
    private String timeUnit = "SECOND";

}
