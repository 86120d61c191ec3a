/*
 * Pairs a metric code with its target name and a numeric scope value.
 */
package com.ixnodor.aops.metric.model.metadata;

import lombok.Data;

@Data
public class MetricCountVo {

    /**
     * 指标归属
     */
    private int metricScope;
    /**
     * 类型名称
     */
    private String targetName;
    /**
     * 指标code
     */
    private String metricCode;

}
