/*
 * Metric selector entry, usually created through the consumer-based build method.
 */
package com.ixnodor.aops.metric.model.monitorrule;

import lombok.Data;

import java.util.function.Consumer;

/**
 * 指标选择器
 */
@Data
public class JointRuleMetricView {

    private String metricName;

    private String metricCode;

    private Integer ruleType;

    /**
     * Creates an empty instance, lets the consumer fill it, then returns it, e.g. build(v ->
     * v.setMetricName(name)).
     */
    public static JointRuleMetricView build(Consumer<JointRuleMetricView> consumer){
        JointRuleMetricView bo=new JointRuleMetricView();
        consumer.accept(bo);
        return bo;
    }
}
