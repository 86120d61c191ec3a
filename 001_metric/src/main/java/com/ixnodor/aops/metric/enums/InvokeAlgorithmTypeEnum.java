package com.ixnodor.aops.metric.enums;

/**
 * 算法任务来源类型; its name() is the prefix of AlgorithmTaskRecord.algorithmUniqueId
 * ("METRIC_RULE-&lt;ruleId&gt;").
 */
public enum InvokeAlgorithmTypeEnum {

    /**
     * 指标监控规则
     */
    METRIC_RULE

}
