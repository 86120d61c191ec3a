package com.ixnodor.aops.monitor.model.monitorrule;

import com.alibaba.fastjson.JSON;
import com.ixnodor.aops.monitor.common.BaseException;
import com.ixnodor.aops.monitor.enums.monitorrule.MonitorRuleTypeEnum;
import com.ixnodor.aops.monitor.model.DimensionConfig;
import com.ixnodor.aops.monitor.model.monitorrule.condition.MetricCondition;
import com.ixnodor.aops.monitor.util.JsonMapperUtils;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * These explicit setters replace the ones Lombok would generate, so any code that fills this
 * object through setters also derives the parsed fields.
 */
@Data
public class MonitorRule implements Serializable {

    protected Long id;

    protected Long accountId;

    /**
     * 监控策略ID
     */
    protected Long monitorStrategyId;

    /**
     * 监控指标
     */
    protected Long metricId;

    /**
     * 描述
     */
    protected String description;

    /**
     * 告警模板内容
     */
    protected String alertTemplateContent;

    /**
     * 恢复模板内容
     */
    protected String recoverTemplateContent;

    /**
     * 模板分类
     */
    protected Integer templateType;

    /**
     * 规则类型，对应 MonitorRuleTypeEnum 枚举类
     */
    protected Integer ruleType;

    /**
     * 规则条件
     */
    protected String condition;

    /**
     * 告警间隔
     */
    protected String alertInterval;

    /**
     * 监控条件
     */
    protected MetricCondition monitorCondition;

    /**
     * 监控配置
     */
    protected String config;

    /**
     * 策略监控配置，来自于 config
     */
    protected MonitorConfig monitorConfig;

    /**
     * 创建时间
     */
    protected Date creationTime;

    /**
     * 修改时间
     */
    protected Date modifiedTime;

    /**
     * 目标实例
     */
    protected List<String> targetNames;


    protected int strategyScope;

    /**
     * 维度配置
     */
    protected String dimensionConfigStr;

    /**
     * 维度配置
     */
    protected DimensionConfig dimensionConfig;

    /**
     * 监控模型ID
     */
    protected String modelId;

    /**
     * 运行状态
     */
    protected Integer runStatus;

    /**
     * 健康检测运行状态
     */
    private Integer healthRunStatus;

    /**
     * 联动配置状态
     */
    private Integer jointConfigStatus;

    private Integer messageSend;

    /**
     * 优先级
     */
    protected Integer priority;


    /**
     * 指标id列表
     */
    private List<Long> metricIds;

    /**
     * 最大规则告警间隔
     */
    private Long maxRuleAlertInterval;

    /**
     * 最大延时时间
     */
    private Long maxDelayTime;


    /**
     * 转换成 poj metricCondition
     * @param ruleType
     */
    public void setRuleType(Integer ruleType) {
        this.ruleType = ruleType;
        // Whichever of ruleType and condition is set last triggers parsing, so either setter order
        // works. Once monitorCondition is set, later changes to either field do not re-parse it.
        if(null == this.monitorCondition && null != this.ruleType && StringUtils.isNotEmpty(this.condition)){
            MonitorRuleTypeEnum monitorRuleTypeEnum = MonitorRuleTypeEnum.getByType(ruleType);
            // An unknown rule type fails the assignment instead of leaving monitorCondition empty.
            if(monitorRuleTypeEnum == null) {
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
        if(null == this.monitorCondition && null != this.ruleType && StringUtils.isNotEmpty(condition)){
            MonitorRuleTypeEnum monitorRuleTypeEnum = MonitorRuleTypeEnum.getByType(ruleType);
            if(monitorRuleTypeEnum == null) {
                throw new BaseException(1040001L);
            }
            this.monitorCondition = monitorRuleTypeEnum.parseCondition(this.condition);
        }
    }

    /**
     * 转换成 poj monitorConfig
     * @param config
     */
    public void setConfig(String config) {
        this.config = config;
        this.monitorConfig = JSON.parseObject(this.config, MonitorConfig.class);
    }

    /**
     * monitorConfig 始终由 config 解析得到，传入的参数不使用
     */
    public void setMonitorConfig(MonitorConfig monitorConfig) {
        // Calling this before setConfig parses whatever config holds at that moment.
        this.monitorConfig = JSON.parseObject(this.config, MonitorConfig.class);
    }

    /**
     * 转换成 poj dimensionConfig
     * @param dimensionConfigStr
     */
    public void setDimensionConfigStr(String dimensionConfigStr) throws JsonProcessingException {
        this.dimensionConfigStr = dimensionConfigStr;
        // An empty or null string leaves the previous dimensionConfig in place, so the two fields
        // can then disagree.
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
        // A null argument clears dimensionConfig but keeps the old dimensionConfigStr.
        if(null != this.dimensionConfig) {
            this.dimensionConfigStr = JsonMapperUtils.toJSONString(this.dimensionConfig);
        }
    }

    public boolean needAlgorithmRunning() {
        // Both statuses must be non-null, since they unbox to int. Any nonzero value in either one
        // counts as running.
        return runStatus != 0 || healthRunStatus != 0;
    }
}
