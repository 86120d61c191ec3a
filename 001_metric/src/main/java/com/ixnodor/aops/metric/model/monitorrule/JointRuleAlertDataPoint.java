/*
 * Collects the alert data of each rule in a joint rule, labelled by multi-dimension case.
 */
package com.ixnodor.aops.metric.model.monitorrule;

import lombok.Data;

import java.util.List;

/**
 * 联合规则的一个待判定点：参与组合的各规则告警数据
 */
@Data
public class JointRuleAlertDataPoint {

    /**
     * 1 多个规则多维，2 无多维规则，3 仅一个规则多维
     */
    private Integer type;

    private List<JointRuleAlertDataModel> alertRule;
}
