/*
 * Holds a rule's type code, condition text and config text as given.
 */
package com.ixnodor.aops.metric.model.monitorrule;

import lombok.Data;

/**
 * 模板指标中的监控规则（metric_rule 列的 JSON）
 */
@Data
public class MetricRuleDto {

    private Integer ruleType;

    private String condition;

    private String config;
}
