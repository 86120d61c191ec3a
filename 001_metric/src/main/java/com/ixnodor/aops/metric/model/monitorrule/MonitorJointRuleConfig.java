/*
 * Links a monitor rule to another rule by ruleId, with a replyAlertState value.
 */
package com.ixnodor.aops.metric.model.monitorrule;

import lombok.Data;

/**
 * <p>
 * 关联规则配置
 *
 */
@Data
public class MonitorJointRuleConfig {

    private Long ruleId;

    private Long replyAlertState;


}
