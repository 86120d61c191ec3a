/*
 * Holds a condition that ties a rule to another metric: the related metric's id, a dimension
 * configuration, a comparison rule and a list of alert levels, each set and read through plain
 * accessors. Equality, hashing and the string form are all built from these four fields, read
 * through the getters.
 */
package com.ixnodor.aops.metric.model.monitorrule.condition;

import com.ixnodor.aops.metric.enums.monitorrule.CompareRuleEnum;
import com.ixnodor.aops.metric.model.DimensionConfig;
import com.ixnodor.aops.metric.model.monitorrule.MonitorAlertLevel;

import java.util.List;

/**
 * <p> 关联规则
 */
public class MetricRelevantCondition extends MetricCondition {

    /**
     * 关联的指标ID
     */
    private Long       relevantMetricId;

    /**
     * 维度配置
     */
    private DimensionConfig dimensionConfig;

    /**
     * 关联指标比较规则
     */
    private CompareRuleEnum   relevantCompareRule;

    /**
     * 关联指标告警等级
     */
    private List<MonitorAlertLevel> relevantAlertLevelList;

    public Long getRelevantMetricId() {
        return relevantMetricId;
    }

    public void setRelevantMetricId(Long relevantMetricId) {
        this.relevantMetricId = relevantMetricId;
    }

    public CompareRuleEnum getRelevantCompareRule() {
        return relevantCompareRule;
    }

    public void setRelevantCompareRule(CompareRuleEnum relevantCompareRule) {
        this.relevantCompareRule = relevantCompareRule;
    }

    public List<MonitorAlertLevel> getRelevantAlertLevelList() {
        return relevantAlertLevelList;
    }

    public void setRelevantAlertLevelList(List<MonitorAlertLevel> relevantAlertLevelList) {
        this.relevantAlertLevelList = relevantAlertLevelList;
    }

    public DimensionConfig getDimensionConfig() {
        return dimensionConfig;
    }

    public void setDimensionConfig(final DimensionConfig dimensionConfig) {
        this.dimensionConfig = dimensionConfig;
    }

    public MetricRelevantCondition() {
    }

    /**
     * Two conditions are equal when the other object is a MetricRelevantCondition whose canEqual
     * accepts this one and each of the four fields matches, where two nulls count as a match and a
     * null against a non-null does not.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MetricRelevantCondition)) return false;
        final MetricRelevantCondition other = (MetricRelevantCondition) o;
        // Asking the other side's canEqual keeps equality symmetric when a subclass overrides
        // canEqual to reject plain instances of this class.
        if (!other.canEqual((Object) this)) return false;
        final Object this$relevantMetricId = this.getRelevantMetricId();
        final Object other$relevantMetricId = other.getRelevantMetricId();
        if (this$relevantMetricId == null ? other$relevantMetricId != null : !this$relevantMetricId.equals(other$relevantMetricId))
            return false;
        final Object this$dimensionConfig = this.getDimensionConfig();
        final Object other$dimensionConfig = other.getDimensionConfig();
        if (this$dimensionConfig == null ? other$dimensionConfig != null : !this$dimensionConfig.equals(other$dimensionConfig))
            return false;
        final Object this$relevantCompareRule = this.getRelevantCompareRule();
        final Object other$relevantCompareRule = other.getRelevantCompareRule();
        if (this$relevantCompareRule == null ? other$relevantCompareRule != null : !this$relevantCompareRule.equals(other$relevantCompareRule))
            return false;
        final Object this$relevantAlertLevelList = this.getRelevantAlertLevelList();
        final Object other$relevantAlertLevelList = other.getRelevantAlertLevelList();
        // The alert level lists are compared with List.equals, so they must hold equal elements in
        // the same order; the same levels in a different order make the conditions unequal.
        if (this$relevantAlertLevelList == null ? other$relevantAlertLevelList != null : !this$relevantAlertLevelList.equals(other$relevantAlertLevelList))
            return false;
        return true;
    }

    /**
     * Accepts any MetricRelevantCondition, including subclasses, unless a subclass overrides this
     * check.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof MetricRelevantCondition;
    }

    /**
     * Folds the four fields in the same order as equals, multiplying by 59 at each step and adding
     * 43 for a null field; with all four null the result runs 102, 6061, 357642, 21100921. Objects
     * that equals accepts get the same hash, since both use the same fields and treat null the
     * same way.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $relevantMetricId = this.getRelevantMetricId();
        result = result * PRIME + ($relevantMetricId == null ? 43 : $relevantMetricId.hashCode());
        final Object $dimensionConfig = this.getDimensionConfig();
        result = result * PRIME + ($dimensionConfig == null ? 43 : $dimensionConfig.hashCode());
        final Object $relevantCompareRule = this.getRelevantCompareRule();
        result = result * PRIME + ($relevantCompareRule == null ? 43 : $relevantCompareRule.hashCode());
        final Object $relevantAlertLevelList = this.getRelevantAlertLevelList();
        result = result * PRIME + ($relevantAlertLevelList == null ? 43 : $relevantAlertLevelList.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // String concatenation prints a null field as the text null.
        return "MetricRelevantCondition(relevantMetricId=" + this.getRelevantMetricId() + ", dimensionConfig=" + this.getDimensionConfig() + ", relevantCompareRule=" + this.getRelevantCompareRule() + ", relevantAlertLevelList=" + this.getRelevantAlertLevelList() + ")";
    }
}
