/*
 * Plain Lombok @Data bean carrying one combined-rule entry's type, metric, level, raw metric and
 * reply-state fields.
 */
package com.ixnodor.aops.metric.model.monitorrule.alert;

import lombok.Data;

/**
 * 组合规则数据类
 */
@Data
public class JointAlertRuleData {

    private Integer ruleType;
    private String metricName;
    private String abnormalLevel;
    private String rawMetric;
    private Long replyAlertState;

}
