package com.ixnodor.aops.metric.model.monitorrule.condition;

import java.io.Serializable;

/**
 * 组合规则条件，暂无特化属性
 */
public class MetricJointRuleCondition extends MetricCondition implements Serializable {

}
