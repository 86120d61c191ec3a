/*
 * Describes one alert level with a single threshold value, a threshold range, or joint-rule
 * conditions. Lombok supplies the accessors and both generated constructors.
 */
package com.ixnodor.aops.monitor.model.monitorrule;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MonitorAlertLevel implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * 告警级别
     */
    private String level;

    /**
     * 值
     */
    private Double value;

    /**
     * 阈值范围
     */
    private List<Double> betweenValues;

    /**
     * 联合规则
     */
    private List<JointRuleCondition> ruleValue;

    /**
     * Sets only level and value, leaving betweenValues and ruleValue null.
     */
    public MonitorAlertLevel(String level, Double value) {
        this.level = level;
        this.value = value;
    }
}
