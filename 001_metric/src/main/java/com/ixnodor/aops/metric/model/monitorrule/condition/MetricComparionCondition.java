/*
 * Year-over-year or period-over-period condition that adds a list of abnormal counts, the
 * comparison content, an aggregation, and time-window and offset strings to the shared
 * alert-condition fields.
 */
package com.ixnodor.aops.metric.model.monitorrule.condition;

import com.ixnodor.aops.metric.enums.monitorrule.AggEnum;
import com.ixnodor.aops.metric.enums.monitorrule.CompareContentEnum;

import java.util.List;

import lombok.Data;
import lombok.ToString;

/**
 * 描述: 同比/环比 指标数据条件
 */
@Data
@ToString
public class MetricComparionCondition extends MetricCondition {

    private List<Integer> abnormalCounts;

    private CompareContentEnum compareType;

    private AggEnum agg;

    private String timeWindow;

    private String offsetTime;
}
