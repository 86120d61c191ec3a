/*
 * Fixed-threshold condition that adds a single abnormal count to the shared alert-condition
 * fields.
 */
package com.ixnodor.aops.metric.model.monitorrule.condition;

import lombok.Getter;
import lombok.Setter;

/**
 * 描述: 固定阈值规则条件
 */
@Getter
@Setter
public class MetricFixedThresholdCondition extends MetricCondition {

    private int abnormalCount;

}
