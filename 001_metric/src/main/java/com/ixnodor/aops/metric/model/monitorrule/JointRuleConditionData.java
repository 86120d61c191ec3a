/*
 * Joint-rule condition row; alertNumber is a nullable Integer, so an absent count stays null.
 */
package com.ixnodor.aops.metric.model.monitorrule;

import lombok.Data;

/**
 * 联合规则的条件数据
 *
 */
@Data
public class JointRuleConditionData {

    private Long ruleId;

    private String ruleLevel;

    private String alertLevel;

    private Integer alertNumber;

}
