/*
 * Pairs a single rule's id with its alert level inside a joint rule.
 */
package com.ixnodor.aops.metric.model.monitorrule;

import lombok.Data;

/**
 * 联合规则的预警等级等级条件
 *
 */
@Data
public class JointRuleCondition {
    private Long ruleId;

    //配置联合规则时某个单规则对应的预警等级
    private String alertLevel;



}
