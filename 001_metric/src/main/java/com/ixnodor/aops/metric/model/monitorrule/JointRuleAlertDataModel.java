/*
 * Mutable alert record used in joint-rule calculation; Lombok @Data generates accessors, equals,
 * hashCode and toString over every field.
 */
package com.ixnodor.aops.metric.model.monitorrule;

import lombok.Data;

/**
 * 联合规则计算的预警数据model
 *
 */
@Data
public class JointRuleAlertDataModel {
    private Long ruleId;

    /**
     * Primitive, so an unset value reads as 0 rather than null.
     */
    private int ruleType;

    //selectorTargetName
    private String targetNameDimension;

    private String targetName;

    /**
     * 原始指标名
     */
    private String rawMetric;

    /**
     * 原始指标名的别名
     */
    private String metricName;

    private String metricKey;

    /**
     * 预警等级
     */
    private String abnormalLevel;

    /**
     * 预警等级的数值
     */
    private Integer abnormalLevelNumber;

    /**
     * 预警数据中数据点的最近时间戳
     */
    private long timestamp;

    /**
     * Also primitive; defaults to 0 when never set.
     */
    private long judgeBeginTime;

    /**
     * 预警数据的tag
     */
    private String dimension;

}
