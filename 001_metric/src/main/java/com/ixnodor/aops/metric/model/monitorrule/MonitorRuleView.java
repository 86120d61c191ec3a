/*
 * Carries a monitoring rule for display, and keeps two string fields paired with parsed objects. A
 * condition string is turned into a MetricCondition by the MonitorRuleTypeEnum that getByType
 * finds for the current ruleType. A config string is turned into a MonitorConfig through fastjson.
 * Because the condition parse depends on ruleType, setRuleType re-runs setCondition on the stored
 * string, so the two setters can be called in either order. monitorConfig only changes through
 * setConfig.
 */
package com.ixnodor.aops.metric.model.monitorrule;

import com.alibaba.fastjson.JSON;
import com.ixnodor.aops.metric.enums.monitorrule.MonitorRuleTypeEnum;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricCondition;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MonitorRuleView {

    /** 主键id */
    private Long id;
    /**
     * 策略id
     */
    private Long monitorStrategyId;

    /** 监测指标id */
    private Long metricId;

    private String description;

    private String metricName;

    private String metricCode;

    private String metricType;

    /** 规则类型 */
    private Integer ruleType;

    /** 规则表达式 */
    private String condition;

    /**
     * Filled by setCondition from the condition string, and rebuilt by setRuleType when a condition
     * is already stored.
     */
    private MetricCondition monitorCondition;

    /** 配置 */
    private String config;

    private MonitorConfig monitorConfig;

    /**
     * 联动规则配置 0 未配置 1 已配置
     */
    private Integer jointConfigStatus;

    /**
     * 是否发送消息 0 否  1 是
     */
    private Integer messageSend;

    /**
     * 联动规则配置视图列表
     */
    private List<JointRuleMetricView> jointRuleViewList;

    public String getCondition() {
        return condition;
    }

    /**
     * The parse needs ruleType. If ruleType arrives after condition, setRuleType rebuilds
     * monitorCondition. An empty condition or an unrecognised rule type leaves any
     * earlier monitorCondition in place.
     */
    public void setCondition(String condition) {
        this.condition = condition;
        // Looks up the rule type on every call, so the same condition text can produce a different
        // MetricCondition after ruleType changes.
        MonitorRuleTypeEnum monitorRuleTypeEnum = MonitorRuleTypeEnum.getByType(this.ruleType);
        if (StringUtils.isNotEmpty(condition) && monitorRuleTypeEnum != null) {
            this.monitorCondition = monitorRuleTypeEnum.parseCondition(condition);
        }
    }

    public MetricCondition getMonitorCondition() {
        return monitorCondition;
    }

    public void setMonitorCondition(MetricCondition monitorCondition) {
        this.monitorCondition = monitorCondition;
    }

    public String getConfig() {
        return config;
    }

    /**
     * config is assigned before the parse, so if fastjson throws on malformed text, config keeps
     * the new string while monitorConfig keeps its previous value.
     */
    public void setConfig(String config) {
        this.config = config;
        this.monitorConfig = JSON.parseObject(this.config, MonitorConfig.class);
    }

    public MonitorConfig getMonitorConfig() {
        return monitorConfig;
    }

    /**
     * The argument is not stored. Each call re-parses the current config string, so a caller
     * cannot set a MonitorConfig that differs from config.
     */
    public void setMonitorConfig(MonitorConfig monitorConfig) {
        // 始终以 config 字符串为准重新解析
        this.monitorConfig = JSON.parseObject(this.config, MonitorConfig.class);
    }

    public Integer getRuleType() {
        return ruleType;
    }

    /**
     * Re-parses an already stored condition when ruleType is non-null.
     */
    public void setRuleType(Integer ruleType) {
        this.ruleType = ruleType;
        if (null != ruleType) {
            // Passes the stored string back through setCondition. condition is reassigned to
            // itself, and only monitorCondition is rebuilt. When ruleType is null this step is
            // skipped, and any earlier monitorCondition stays as it was.
            setCondition(this.condition);
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMonitorStrategyId() {
        return monitorStrategyId;
    }

    public void setMonitorStrategyId(Long monitorStrategyId) {
        this.monitorStrategyId = monitorStrategyId;
    }

    public Long getMetricId() {
        return metricId;
    }

    public void setMetricId(Long metricId) {
        this.metricId = metricId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public String getMetricCode() {
        return metricCode;
    }

    public void setMetricCode(String metricCode) {
        this.metricCode = metricCode;
    }

    public String getMetricType() {
        return metricType;
    }

    public void setMetricType(String metricType) {
        this.metricType = metricType;
    }

    public Integer getJointConfigStatus() {
        return jointConfigStatus;
    }

    public void setJointConfigStatus(Integer jointConfigStatus) {
        this.jointConfigStatus = jointConfigStatus;
    }

    public Integer getMessageSend() {
        return messageSend;
    }

    public void setMessageSend(Integer messageSend) {
        this.messageSend = messageSend;
    }

    public List<JointRuleMetricView> getJointRuleViewList() {
        return jointRuleViewList;
    }

    public void setJointRuleViewList(List<JointRuleMetricView> jointRuleViewList) {
        this.jointRuleViewList = jointRuleViewList;
    }
}
