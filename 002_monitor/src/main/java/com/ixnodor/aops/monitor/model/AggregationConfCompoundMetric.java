/*
 * Lombok-generated aggregation settings for a compound metric, built from base metrics and a
 * computation formula. Allowed lateness defaults to 0 and the time unit to SECOND when the input
 * omits them.
 */
package com.ixnodor.aops.monitor.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class AggregationConfCompoundMetric extends AggregationConfObject implements Serializable {

    /**
     * 基础指标
     */
    private List<MetricInfo> metrics;

    /**
     * 复合指标计算公式
     */
    private String computeFormula;

    /**
     * 复合指标允许迟到时间(for compound metric)
     */
    private Long allowedLateness=0l;

    /**
     * timeUnit，second,minute,hour
     */
    private String timeUnit = "SECOND";
}
