/*
 * Holds one monitoring rule bound to a metric, gathering the metric's attributes, its matched
 * targets, its aggregation settings and the rule's condition into one bean. Two settings are kept
 * in two forms each: the aggregation settings as JSON text and as a parsed AggregationConfObject,
 * and the condition as JSON text and as a typed MetricCondition. The custom setters derive one
 * form from the other, so whichever setter runs last decides both. setCondition picks the
 * condition subtype from ruleType, so ruleType must be set first. setTargetList fills targetNames
 * only when no names are present yet.
 */
package com.ixnodor.aops.metric.model.monitorrule;

import com.alibaba.fastjson.JSON;
import com.ixnodor.aops.metric.enums.monitorrule.MonitorRuleTypeEnum;
import com.ixnodor.aops.metric.model.AggregationConfObject;
import com.ixnodor.aops.metric.model.TargetResource;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricAlgorithmCondition;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricComparionCondition;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricCondition;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricFixedThresholdCondition;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Desc 指标，指标监控规则
 */
public class MetricMonitorRule {

    /**
     * Shared by every instance for aggregation conversions in both directions; an ObjectMapper may
     * be used from several threads once configured, and the static block below finishes before any
     * setter can run.
     */
    @JsonIgnore
    private final static ObjectMapper objectMapper = new ObjectMapper();

    static {
        // Lets aggregation JSON carry keys that AggregationConfObject does not declare; without
        // this, readValue in setAggregationConf would throw on any extra key.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    //指标Id
    private Long metricId;

    //指标Code
    private String metricCode;

    //指标名称
    private String metricName;

    //指标类型
    private int metricType;

    //指标作用域
    private int metricScope;

    //指标模型Code
    private String metricModel;

    //指标匹配规则
    private String targetMatchRule;

    //指标采集周期
    private String metricInterval;

    //指标聚合配置JSON
    @JsonIgnore
    private String aggregationConf;
    private AggregationConfObject aggregationConfObject;

    //匹配的目标列表名称
    private List<String> targetNames;

    //匹配的目标列表
    private List<TargetResource> targetList;

    //指标监控规则ID
    private Long monitorRuleId;

    //监控规则类型
    private int ruleType;

    //条件配置JSON
    private String condition;

    //具体的条件，这里做了封装
    private MetricCondition monitorCondition;

    /**
     * Stores the object and serializes it with the shared mapper into aggregationConf, so both
     * forms match. A serialization failure surfaces as JsonProcessingException after the object
     * has already been assigned.
     */
    public void setAggregationConfObject(AggregationConfObject aggregationConfObject) throws JsonProcessingException {
        this.aggregationConfObject = aggregationConfObject;

        // A null argument clears only the object and leaves the previous aggregationConf text in
        // place, so the two forms can disagree until the text is set again.
        if (null != aggregationConfObject) {
            aggregationConf = objectMapper.writeValueAsString(aggregationConfObject);
        }
    }

    /**
     * Stores the text and parses it into aggregationConfObject with the shared mapper. The text is
     * assigned before parsing, so malformed JSON throws JsonProcessingException with the new text
     * kept and the old object still in place.
     */
    public void setAggregationConf(String aggregationConf) throws JsonProcessingException {
        this.aggregationConf = aggregationConf;
        // isNotEmpty is false for both null and empty text, and either case keeps whatever object
        // was set before.
        if (StringUtils.isNotEmpty(aggregationConf)) {
            aggregationConfObject = objectMapper.readValue(aggregationConf, AggregationConfObject.class);
        }
    }

    /**
     * Stores the targets and, when no names exist yet, derives targetNames from them in list
     * order; targets named A and B give [A, B]. Names that are already set, even by an earlier
     * setTargetNames call, are kept, and a later setTargetNames replaces the derived list.
     */
    public void setTargetList(List<TargetResource> targetList) {
        this.targetList = targetList;
        if (CollectionUtils.isNotEmpty(targetList) && CollectionUtils.isEmpty(targetNames)) {
            // A new list holds the names, so adding or removing targets afterwards does not change
            // targetNames.
            List<String> targetNameList = Lists.newArrayList();
            // Each target adds one entry, including a null name when the target has none.
            targetList.stream().forEach(t -> targetNameList.add(t.getTargetName()));
            this.targetNames = targetNameList;
        }
    }

    /**
     * Keeps the raw JSON and parses it with fastjson into the MetricCondition subtype that matches
     * the current ruleType. Because the branch reads ruleType, calling this before setRuleType
     * parses against the old or default type. A ruleType that matches none of the three types
     * changes condition but leaves monitorCondition as it was.
     */
    public void setCondition(String condition) {
        this.condition = condition;

        //根据监控规则类型来决定对应的条件
        if (ruleType == MonitorRuleTypeEnum.THRESHOLD.getType()) {
            this.monitorCondition = JSON.parseObject(this.condition, MetricFixedThresholdCondition.class);
        } else if (ruleType == MonitorRuleTypeEnum.COMPARION.getType()) {
            this.monitorCondition = JSON.parseObject(this.condition, MetricComparionCondition.class);
        } else if (ruleType == MonitorRuleTypeEnum.ALGORITHM.getType()) {
            this.monitorCondition = JSON.parseObject(this.condition, MetricAlgorithmCondition.class);
        }
    }

    public Long getMetricId() {
        return this.metricId;
    }

    public String getMetricCode() {
        return this.metricCode;
    }

    public String getMetricName() {
        return this.metricName;
    }

    public int getMetricType() {
        return this.metricType;
    }

    public int getMetricScope() {
        return this.metricScope;
    }

    public String getMetricModel() {
        return this.metricModel;
    }

    public String getTargetMatchRule() {
        return this.targetMatchRule;
    }

    public String getMetricInterval() {
        return this.metricInterval;
    }

    public String getAggregationConf() {
        return this.aggregationConf;
    }

    public AggregationConfObject getAggregationConfObject() {
        return this.aggregationConfObject;
    }

    public List<String> getTargetNames() {
        return this.targetNames;
    }

    public List<TargetResource> getTargetList() {
        return this.targetList;
    }

    public Long getMonitorRuleId() {
        return this.monitorRuleId;
    }

    public int getRuleType() {
        return this.ruleType;
    }

    public String getCondition() {
        return this.condition;
    }

    public MetricCondition getMonitorCondition() {
        return this.monitorCondition;
    }

    public void setMetricId(final Long metricId) {
        this.metricId = metricId;
    }

    public void setMetricCode(final String metricCode) {
        this.metricCode = metricCode;
    }

    public void setMetricName(final String metricName) {
        this.metricName = metricName;
    }

    public void setMetricType(final int metricType) {
        this.metricType = metricType;
    }

    public void setMetricScope(final int metricScope) {
        this.metricScope = metricScope;
    }

    public void setMetricModel(final String metricModel) {
        this.metricModel = metricModel;
    }

    public void setTargetMatchRule(final String targetMatchRule) {
        this.targetMatchRule = targetMatchRule;
    }

    public void setMetricInterval(final String metricInterval) {
        this.metricInterval = metricInterval;
    }

    /**
     * Plain assignment; when it runs before setTargetList, it stops names from being derived from
     * the targets.
     */
    public void setTargetNames(final List<String> targetNames) {
        this.targetNames = targetNames;
    }

    public void setMonitorRuleId(final Long monitorRuleId) {
        this.monitorRuleId = monitorRuleId;
    }

    /**
     * Setting the type alone does not re-parse condition; setCondition has to run afterwards to
     * get a monitorCondition of the new type.
     */
    public void setRuleType(final int ruleType) {
        this.ruleType = ruleType;
    }

    /**
     * Replaces the typed condition without touching the condition text, so the two forms can
     * differ, and equals compares both.
     */
    public void setMonitorCondition(final MetricCondition monitorCondition) {
        this.monitorCondition = monitorCondition;
    }

    /**
     * Compares all sixteen instance fields, including both forms of the aggregation settings and
     * of the condition. Two rules with equal parsed objects but differently formatted text are
     * therefore unequal.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MetricMonitorRule)) return false;
        final MetricMonitorRule other = (MetricMonitorRule) o;
        // Lets a subclass that overrides canEqual refuse equality with this class, which keeps
        // equals symmetric.
        if (!other.canEqual((Object) this)) return false;
        final Object this$metricId = this.getMetricId();
        final Object other$metricId = other.getMetricId();
        if (this$metricId == null ? other$metricId != null : !this$metricId.equals(other$metricId)) return false;
        final Object this$metricCode = this.getMetricCode();
        final Object other$metricCode = other.getMetricCode();
        if (this$metricCode == null ? other$metricCode != null : !this$metricCode.equals(other$metricCode))
            return false;
        final Object this$metricName = this.getMetricName();
        final Object other$metricName = other.getMetricName();
        if (this$metricName == null ? other$metricName != null : !this$metricName.equals(other$metricName))
            return false;
        if (this.getMetricType() != other.getMetricType()) return false;
        if (this.getMetricScope() != other.getMetricScope()) return false;
        final Object this$metricModel = this.getMetricModel();
        final Object other$metricModel = other.getMetricModel();
        if (this$metricModel == null ? other$metricModel != null : !this$metricModel.equals(other$metricModel))
            return false;
        final Object this$targetMatchRule = this.getTargetMatchRule();
        final Object other$targetMatchRule = other.getTargetMatchRule();
        if (this$targetMatchRule == null ? other$targetMatchRule != null : !this$targetMatchRule.equals(other$targetMatchRule))
            return false;
        final Object this$metricInterval = this.getMetricInterval();
        final Object other$metricInterval = other.getMetricInterval();
        if (this$metricInterval == null ? other$metricInterval != null : !this$metricInterval.equals(other$metricInterval))
            return false;
        final Object this$aggregationConf = this.getAggregationConf();
        final Object other$aggregationConf = other.getAggregationConf();
        if (this$aggregationConf == null ? other$aggregationConf != null : !this$aggregationConf.equals(other$aggregationConf))
            return false;
        final Object this$aggregationConfObject = this.getAggregationConfObject();
        final Object other$aggregationConfObject = other.getAggregationConfObject();
        if (this$aggregationConfObject == null ? other$aggregationConfObject != null : !this$aggregationConfObject.equals(other$aggregationConfObject))
            return false;
        final Object this$targetNames = this.getTargetNames();
        final Object other$targetNames = other.getTargetNames();
        if (this$targetNames == null ? other$targetNames != null : !this$targetNames.equals(other$targetNames))
            return false;
        final Object this$targetList = this.getTargetList();
        final Object other$targetList = other.getTargetList();
        if (this$targetList == null ? other$targetList != null : !this$targetList.equals(other$targetList))
            return false;
        final Object this$monitorRuleId = this.getMonitorRuleId();
        final Object other$monitorRuleId = other.getMonitorRuleId();
        if (this$monitorRuleId == null ? other$monitorRuleId != null : !this$monitorRuleId.equals(other$monitorRuleId))
            return false;
        if (this.getRuleType() != other.getRuleType()) return false;
        final Object this$condition = this.getCondition();
        final Object other$condition = other.getCondition();
        if (this$condition == null ? other$condition != null : !this$condition.equals(other$condition)) return false;
        final Object this$monitorCondition = this.getMonitorCondition();
        final Object other$monitorCondition = other.getMonitorCondition();
        if (this$monitorCondition == null ? other$monitorCondition != null : !this$monitorCondition.equals(other$monitorCondition))
            return false;
        return true;
    }

    /**
     * Returns true for this class and for any subclass that does not override it; equals asks the
     * other object, so both sides must agree.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof MetricMonitorRule;
    }

    /**
     * Folds the same fields as equals, in the same order, with multiplier 59, using 43 for a null
     * reference; with metricId null the first step gives 1*59+43 = 102. Lists and parsed objects
     * feed the hash, so changing them alters the hash of a rule already stored as a HashSet
     * element or HashMap key.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $metricId = this.getMetricId();
        result = result * PRIME + ($metricId == null ? 43 : $metricId.hashCode());
        final Object $metricCode = this.getMetricCode();
        result = result * PRIME + ($metricCode == null ? 43 : $metricCode.hashCode());
        final Object $metricName = this.getMetricName();
        result = result * PRIME + ($metricName == null ? 43 : $metricName.hashCode());
        // Int fields are added as their own values, so a metricType of 2 adds 2 after the
        // multiplication.
        result = result * PRIME + this.getMetricType();
        result = result * PRIME + this.getMetricScope();
        final Object $metricModel = this.getMetricModel();
        result = result * PRIME + ($metricModel == null ? 43 : $metricModel.hashCode());
        final Object $targetMatchRule = this.getTargetMatchRule();
        result = result * PRIME + ($targetMatchRule == null ? 43 : $targetMatchRule.hashCode());
        final Object $metricInterval = this.getMetricInterval();
        result = result * PRIME + ($metricInterval == null ? 43 : $metricInterval.hashCode());
        final Object $aggregationConf = this.getAggregationConf();
        result = result * PRIME + ($aggregationConf == null ? 43 : $aggregationConf.hashCode());
        final Object $aggregationConfObject = this.getAggregationConfObject();
        result = result * PRIME + ($aggregationConfObject == null ? 43 : $aggregationConfObject.hashCode());
        final Object $targetNames = this.getTargetNames();
        result = result * PRIME + ($targetNames == null ? 43 : $targetNames.hashCode());
        final Object $targetList = this.getTargetList();
        result = result * PRIME + ($targetList == null ? 43 : $targetList.hashCode());
        final Object $monitorRuleId = this.getMonitorRuleId();
        result = result * PRIME + ($monitorRuleId == null ? 43 : $monitorRuleId.hashCode());
        result = result * PRIME + this.getRuleType();
        final Object $condition = this.getCondition();
        result = result * PRIME + ($condition == null ? 43 : $condition.hashCode());
        final Object $monitorCondition = this.getMonitorCondition();
        result = result * PRIME + ($monitorCondition == null ? 43 : $monitorCondition.hashCode());
        return result;
    }

    /**
     * Prints every field, including both raw JSON texts and the parsed objects, each rendered by
     * its own toString.
     */
    public String toString() {
        return "MetricMonitorRule(metricId=" + this.getMetricId() + ", metricCode=" + this.getMetricCode() + ", metricName=" + this.getMetricName() + ", metricType=" + this.getMetricType() + ", metricScope=" + this.getMetricScope() + ", metricModel=" + this.getMetricModel() + ", targetMatchRule=" + this.getTargetMatchRule() + ", metricInterval=" + this.getMetricInterval() + ", aggregationConf=" + this.getAggregationConf() + ", aggregationConfObject=" + this.getAggregationConfObject() + ", targetNames=" + this.getTargetNames() + ", targetList=" + this.getTargetList() + ", monitorRuleId=" + this.getMonitorRuleId() + ", ruleType=" + this.getRuleType() + ", condition=" + this.getCondition() + ", monitorCondition=" + this.getMonitorCondition() + ")";
    }
}
