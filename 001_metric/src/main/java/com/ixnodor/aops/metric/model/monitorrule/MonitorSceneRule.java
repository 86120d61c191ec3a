/*
 * Extends MonitorRule with a target name and code. Lombok generates the accessors, an equality
 * check that also compares inherited fields, and a two-field constructor.
 */
package com.ixnodor.aops.metric.model.monitorrule;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 策略支持的目标资源规则
 */
@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
public class MonitorSceneRule extends MonitorRule {
    /**
     * 目标名称
     */
    private String targetName;

    /**
     * 目标编码
     */
    private String targetId;

    public MonitorSceneRule() {
    }
}
