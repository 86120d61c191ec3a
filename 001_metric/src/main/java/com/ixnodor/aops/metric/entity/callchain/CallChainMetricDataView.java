/*
 * Plain data holder for one row of metric data, keyed by target model and name, metric key and
 * time, with a sum, an average and tag text, each field bound to a named column.
 */
package com.ixnodor.aops.metric.entity.callchain;

import lombok.Data;

import javax.persistence.Column;
import javax.persistence.Table;

@Data
@Table
public class CallChainMetricDataView {

    //  目标模型
    @Column(name = "target_model")
    private String targetModel;

    //  目标名字
    @Column(name = "target_name")
    private String targetName;

    //  指标名字
    @Column(name = "metric_key")
    private String metricKey;

    //  指标数据监控的时间
    @Column(name = "metric_time")
    private long metricTime;

    //  指标值的总和
    @Column(name = "metric_value_sum")
    private double metricValueSum;

    //  指标值的平均值
    @Column(name = "metric_value_avg")
    private double metricValueAvg;

    //  指标值附带的标签信息
    @Column(name = "metric_tags")
    private String metricTags;


}
