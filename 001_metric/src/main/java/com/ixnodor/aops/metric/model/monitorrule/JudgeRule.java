/*
 * Comparison mode plus the alert levels it judges; fields are protected so subclasses can read
 * them.
 */
package com.ixnodor.aops.metric.model.monitorrule;

import com.ixnodor.aops.metric.enums.monitorrule.CompareRuleEnum;
import lombok.Data;

import java.util.List;

/**
 * 预警等级判定规则
 *
 */
@Data
public class JudgeRule {

    protected CompareRuleEnum compareRule;

    protected List<MonitorAlertLevel> monitorAlertLevelList;

}
