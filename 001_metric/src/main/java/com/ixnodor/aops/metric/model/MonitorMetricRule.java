/*
 * Holds one monitoring rule and keeps raw and parsed fields in step through custom setters. The
 * condition string is parsed into a MetricCondition according to ruleType. The target list yields
 * the target names. The dimension filter converts between JSON text and DimensionConfig in both
 * directions. ruleType must be set before condition, because parsing reads it.
 */
package com.ixnodor.aops.metric.model;

import com.ixnodor.aops.metric.common.BaseException;
import com.ixnodor.aops.metric.enums.monitorrule.MonitorRuleTypeEnum;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricCondition;
import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Lists;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p> 通用监控规则模型
 *
 */
@Data
@EqualsAndHashCode
@ToString
public class MonitorMetricRule {

    /** id */
    private Long id;
    /** 关联的指标ID */
    private Long metricId;
    /** 关联指标Code */
    private String metricCode;
    /** 关联指标name */
    private String metricName;
    /** 指标类型 */
    private int metricType;
    /** 指标分类 */
    private int metricScope;
    /** 指标模型 */
    private String metricModel;
    /** 采集策略-采集频率, 例如: 1m */
    private String metricInterval = "1m";
    /** 规则类型, 以区分Condition格式 */
    private int ruleType;
    /** 监控条件 */
    private String condition;
    private MetricCondition monitorCondition;
    /** 实例名称, 例如: ip,容器 */
    private List<String> targetNames;
    /** 关联实例列表 */
    private List<TargetResource> targetList;
    /** 自定义筛选条件(滤标签) */
    private String dimensionConfigStr;
    /**
     * Object form of dimensionConfigStr; the two setters below convert between them.
     */
    private DimensionConfig dimensionConfig;
    /** 运行状态 */
    private Integer runStatus;

    /**
     * Stores the raw string first, so an unknown rule type throws BaseException with condition
     * already updated and monitorCondition unchanged.
     */
    public void setCondition(String condition) {
        this.condition = condition;

        MonitorRuleTypeEnum monitorRuleTypeEnum = MonitorRuleTypeEnum.getByType(ruleType);
        if (monitorRuleTypeEnum == null) {
            throw new BaseException(1040001L);
        }
        this.monitorCondition = monitorRuleTypeEnum.parseCondition(condition);
    }

    public void setTargetList(List<TargetResource> targetList) {
        this.targetList = targetList;

        List<String> targetNameList = Lists.newArrayList();
        // A null or empty list still leaves targetNames as an empty, non-null list, so
        // setTargetNames can later fill it; two targets give two names in list order.
        if (CollectionUtils.isNotEmpty(targetList)) {
            targetList.stream().forEach(t -> targetNameList.add(t.getTargetName()));
            this.targetNames = targetNameList;
        } else {
            this.targetNames = targetNameList;
        }
    }

    /**
     * 仅在 targetNames 为空时赋值, 不覆盖由 targetList 生成的实例名称
     */
    public void setTargetNames(List<String> targetNames) {
        // setTargetList always replaces targetNames, so calling it after this setter discards the
        // names given here.
        if (CollectionUtils.isEmpty(this.targetNames)) {
            this.targetNames = targetNames;
        }
    }

    public void setDimensionConfigStr(String dimensionConfigStr) throws JsonProcessingException {
        this.dimensionConfigStr = dimensionConfigStr;

        // A null or empty string leaves any earlier dimensionConfig in place rather than clearing
        // it.
        if (StringUtils.isNotEmpty(dimensionConfigStr)) {
            this.dimensionConfig = JsonMapperUtils.parse(dimensionConfigStr, DimensionConfig.class);
        }
    }

    /**
     * 设置过滤标签(DimensionConfig), 并同步序列化为 dimensionConfigStr
     */
    public void setDimensionConfig(DimensionConfig dimensionConfig) throws JsonProcessingException {
        this.dimensionConfig = dimensionConfig;

        // Passing null keeps the previous dimensionConfigStr, so the two fields can then differ.
        if (null != dimensionConfig) {
            this.dimensionConfigStr = JsonMapperUtils.toJSONString(dimensionConfig);
        }
    }
}
