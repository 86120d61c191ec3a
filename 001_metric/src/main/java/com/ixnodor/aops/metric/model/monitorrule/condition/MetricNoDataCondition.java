/*
 * Smart missing-data condition that adds a single abnormal count; as a primitive int, the count is
 * zero when it is never set.
 */
package com.ixnodor.aops.metric.model.monitorrule.condition;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 描述: 智能缺失规则条件对象
 */
@Data
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MetricNoDataCondition extends MetricCondition implements Serializable {

    private int abnormalCount;

}
