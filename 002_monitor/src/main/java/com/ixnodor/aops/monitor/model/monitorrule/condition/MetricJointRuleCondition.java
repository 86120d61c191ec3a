package com.ixnodor.aops.monitor.model.monitorrule.condition;

import java.io.Serializable;

/**
 * 指标联合规则条件类
 *
 */
public class MetricJointRuleCondition extends MetricCondition implements Serializable {

}
