/*
 * Summary of one target's metric curve: maximum, minimum, average and latest value, with the
 * target's name.
 */
package com.ixnodor.aops.metric.model;

import java.io.Serializable;

import lombok.Data;

/**
 * 指标曲线的统计值；没有数据时各字段为 null
 */
@Data
public class MetricStatistical implements Serializable {

    private Double max;

    private Double min;

    private Double avg;

    /**
     * 最后一个有值的点
     */
    private Double current;

    private String targetName;
}
