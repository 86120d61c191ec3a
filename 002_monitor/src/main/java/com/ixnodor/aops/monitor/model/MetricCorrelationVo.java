/*
 * Lombok data holder for one correlated metric result on a configuration item, carrying its
 * condition, graph series and statistics.
 */
package com.ixnodor.aops.monitor.model;

import com.ixnodor.aops.monitor.model.monitorrule.condition.MetricCondition;

import java.util.List;

import lombok.Data;

@Data
public class MetricCorrelationVo {
    private String ciId;
    private String ciName;
    /**
     * Primitive, so an unset correlation reads as 0.0 rather than null.
     */
    private float correlation;
    private String hierarchy;
    private long startTime;
    private long endTime;
    private String metricName;
    private String metricCode;
    private Integer ruleType;
    private MetricCondition metricCondition;
    private List<MetricGraph> metrics;
    private MetricStatistical metricStatistical;
}
