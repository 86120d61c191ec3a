/*
 * Describes one alert level of a monitoring rule: a level label with a single value, a list of
 * range values and a list of JointRuleCondition rules. Instances are Java-serializable beans,
 * compared and hashed over all four fields.
 */
package com.ixnodor.aops.metric.model.monitorrule;

import java.io.Serializable;
import java.util.List;

public class MonitorAlertLevel implements Serializable {
    /**
     * Fixed serialization version; changing it makes previously serialized levels fail to
     * deserialize with InvalidClassException. Java serialization also writes both lists and their
     * elements, so those must be serializable at run time.
     */
    private static final long serialVersionUID = 1L;
    //告警等级
    private String level;
    //配置条件
    private Double value;
    //区间
    private List<Double> betweenValues;
    //规则
    private List<JointRuleCondition> ruleValue;

    public MonitorAlertLevel() {
    }

    /**
     * Sets only the label and the single value; betweenValues and ruleValue stay null.
     */
    public MonitorAlertLevel(String level, Double value) {
        this.level = level;
        this.value = value;
    }

    public String getLevel() {
        return this.level;
    }

    public Double getValue() {
        return this.value;
    }

    public List<Double> getBetweenValues() {
        return this.betweenValues;
    }

    public List<JointRuleCondition> getRuleValue() {
        return this.ruleValue;
    }

    public void setLevel(final String level) {
        this.level = level;
    }

    public void setValue(final Double value) {
        this.value = value;
    }

    public void setBetweenValues(final List<Double> betweenValues) {
        this.betweenValues = betweenValues;
    }

    public void setRuleValue(final List<JointRuleCondition> ruleValue) {
        this.ruleValue = ruleValue;
    }

    /**
     * value is compared with Double.equals, which compares bit patterns: NaN equals NaN, while 0.0
     * and -0.0 are unequal.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MonitorAlertLevel)) return false;
        final MonitorAlertLevel other = (MonitorAlertLevel) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$level = this.getLevel();
        final Object other$level = other.getLevel();
        if (this$level == null ? other$level != null : !this$level.equals(other$level)) return false;
        final Object this$value = this.getValue();
        final Object other$value = other.getValue();
        if (this$value == null ? other$value != null : !this$value.equals(other$value)) return false;
        final Object this$betweenValues = this.getBetweenValues();
        final Object other$betweenValues = other.getBetweenValues();
        if (this$betweenValues == null ? other$betweenValues != null : !this$betweenValues.equals(other$betweenValues))
            return false;
        final Object this$ruleValue = this.getRuleValue();
        final Object other$ruleValue = other.getRuleValue();
        if (this$ruleValue == null ? other$ruleValue != null : !this$ruleValue.equals(other$ruleValue)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof MonitorAlertLevel;
    }

    /**
     * Uses multiplier 59 with 43 for each null field. A level with every field null hashes to
     * 1*59+43 = 102, then 6061, then 357642, and finally 21100921.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $level = this.getLevel();
        result = result * PRIME + ($level == null ? 43 : $level.hashCode());
        final Object $value = this.getValue();
        result = result * PRIME + ($value == null ? 43 : $value.hashCode());
        final Object $betweenValues = this.getBetweenValues();
        result = result * PRIME + ($betweenValues == null ? 43 : $betweenValues.hashCode());
        final Object $ruleValue = this.getRuleValue();
        result = result * PRIME + ($ruleValue == null ? 43 : $ruleValue.hashCode());
        return result;
    }

    /**
     * Prints all four fields, with the lists rendered by their own toString.
     */
    public String toString() {
        return "MonitorAlertLevel(level=" + this.getLevel() + ", value=" + this.getValue() + ", betweenValues=" + this.getBetweenValues() + ", ruleValue=" + this.getRuleValue() + ")";
    }
}
