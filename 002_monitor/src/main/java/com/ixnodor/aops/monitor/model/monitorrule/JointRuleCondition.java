package com.ixnodor.aops.monitor.model.monitorrule;

import lombok.Data;

/**
 * JointRuleCondition
 * 联合规则条件
 */
@Data
public class JointRuleCondition {
    /**
     * 规则ID
     */
    private Long ruleId;
    /**
     * 告警等级
     */
    private String alertLevel;
}
