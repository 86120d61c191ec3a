/*
 * Target name and data-point tags of a metric to be judged; the no-arg constructor leaves both
 * null.
 */
package com.ixnodor.aops.metric.model.monitorrule;

import lombok.Data;

/**
 * 预警数据进行告警判定的对象数据
 *
 */
@Data
public class MetricModel {

    //数据目标
    private String targetName;

    //数据点标签
    private String metricTags;

    public MetricModel() {
    }

    public MetricModel(String targetName,String metricTags) {
        this.targetName = targetName;
        this.metricTags = metricTags;
    }
}
