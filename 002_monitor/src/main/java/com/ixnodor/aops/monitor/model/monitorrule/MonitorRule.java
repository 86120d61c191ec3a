/*
 * A monitoring rule for one metric. The raw condition string is turned into a MetricCondition once
 * both ruleType and condition are known, by whichever of their setters runs second.
 * MonitorRuleTypeEnum.getByType picks the type and its parseCondition does the parsing. After
 * monitorCondition is set, later changes to ruleType or condition do not re-parse it. The
 * dimension JSON text and DimensionConfig object are kept in step by their setters, in the same
 * way as in Metadata.
 */
package com.ixnodor.aops.monitor.model.monitorrule;

import com.ixnodor.aops.monitor.common.BaseException;
import com.ixnodor.aops.monitor.enums.monitorrule.MonitorRuleTypeEnum;
import com.ixnodor.aops.monitor.model.DimensionConfig;
import com.ixnodor.aops.monitor.model.monitorrule.condition.MetricCondition;
import com.ixnodor.aops.monitor.util.JsonMapperUtils;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.Serializable;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates no setter for ruleType, condition, dimensionConfigStr or dimensionConfig,
 * because explicit setters exist below.
 */
@Data
public class MonitorRule implements Serializable {

    protected Long id;

    /**
     * 监控指标
     */
    protected Long metricId;

    /**
     * 规则类型，对应 MonitorRuleTypeEnum 枚举类
     */
    protected Integer ruleType;

    /**
     * 规则条件
     */
    protected String condition;

    /**
     * 监控条件
     */
    protected MetricCondition monitorCondition;

    /**
     * 维度配置
     */
    protected String dimensionConfigStr;

    /**
     * 维度配置
     */
    protected DimensionConfig dimensionConfig;

    /**
     * 转换成 poj metricCondition
     * @param ruleType
     */
    public void setRuleType(Integer ruleType) {
        this.ruleType = ruleType;
        // Parses only when no condition is held yet, a type is set and the text is non-empty. For
        // example, setCondition(text) with a null ruleType stores the text only, and a later
        // setRuleType(type) then parses it.
        if(null == this.monitorCondition && null != this.ruleType && StringUtils.isNotEmpty(this.condition)){
            MonitorRuleTypeEnum monitorRuleTypeEnum = MonitorRuleTypeEnum.getByType(ruleType);
            if(monitorRuleTypeEnum == null) {
                // An unknown rule type throws before monitorCondition is assigned, but ruleType
                // has already been stored.
                throw new BaseException(1040001L);
            }
            this.monitorCondition = monitorRuleTypeEnum.parseCondition(this.condition);
        }
    }

    /**
     * 转换成 poj metricCondition
     * @param condition
     */
    public void setCondition(String condition) {
        this.condition = condition;
        // Same guard as in setRuleType, so the parse happens in whichever setter completes the
        // pair.
        if(null == this.monitorCondition && null != this.ruleType && StringUtils.isNotEmpty(condition)){
            MonitorRuleTypeEnum monitorRuleTypeEnum = MonitorRuleTypeEnum.getByType(ruleType);
            if(monitorRuleTypeEnum == null) {
                throw new BaseException(1040001L);
            }
            this.monitorCondition = monitorRuleTypeEnum.parseCondition(this.condition);
        }
    }

    /**
     * 转换成 poj dimensionConfig
     * @param dimensionConfigStr
     */
    public void setDimensionConfigStr(String dimensionConfigStr) throws JsonProcessingException {
        this.dimensionConfigStr = dimensionConfigStr;
        // A null or "" string keeps the previous dimensionConfig. Whitespace-only text passes this
        // check but parses to null.
        if(StringUtils.isNotEmpty(this.dimensionConfigStr)) {
            this.dimensionConfig = JsonMapperUtils.parse(this.dimensionConfigStr, DimensionConfig.class);
        }
    }

    /**
     * 转换成json dimensionConfig
     * @param dimensionConfig
     */
    public void setDimensionConfig(DimensionConfig dimensionConfig) throws JsonProcessingException {
        this.dimensionConfig = dimensionConfig;
        // A null config leaves the previous dimensionConfigStr unchanged.
        if(null != this.dimensionConfig) {
            this.dimensionConfigStr = JsonMapperUtils.toJSONString(this.dimensionConfig);
        }
    }
}
