/*
 * Carries a monitor rule together with its metric details, the resources targeted by the metric
 * and by the strategy, the resolved final scope, target names and dimension config, and both raw
 * dimension config JSON strings. Lombok generates the accessors, but the interval setter is
 * hand-written so that the seconds value follows the interval text.
 */
package com.ixnodor.aops.monitor.model.monitorrule;

import com.ixnodor.aops.monitor.model.DimensionConfig;
import com.ixnodor.aops.monitor.model.TargetResource;
import com.ixnodor.aops.monitor.model.monitorstrategy.MonitorStrategyTarget;
import com.ixnodor.aops.monitor.util.TimeIntervalUtils;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

/**
 * 监控规则信息
 **/
@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class MonitorRuleInfo extends MonitorRule implements Serializable {

    /**
     * 监控指标英文名Key
     */
    private String metricKey;

    /**
     * 监控指标英文名
     * 为null时不序列化，使用@JsonInclude(JsonInclude.Include.NON_NULL)控制
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String metricName;

    /**
     * 监控间隔 1m,5m,10m
     */
    private String metricInterval;

    /**
     * 监控间隔-转秒
     */
    private long intervalSeconds;

    /**
     * 指标归属范围
     */
    private Integer metricScope;

    /**
     * 指标类型
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer metricType;

    /**
     * 指标作用的资源
     */
    private List<TargetResource> metricTargetList;

    /**
     * 监控策略作用的资源
     */
    private List<MonitorStrategyTarget> strategyTargetList;

    /**
     * 最终规则的作用范围
     */
    private Integer finalScope;

    /**
     * 最终作用目标名称列表
     */
    private List<String> finalTargetNameList;

    /**
     * 指标维度配置
     * 这里是最终规则的维度配置信息
     */
    private DimensionConfig dimensionConfig;


    /**
     * 指标的原生的维度配置json字符串
     */
    private String metricDimensionConfigStr;

    /**
     * 规则的原生的维度配置json字符串
     */
    private String ruleDimensionConfigStr;
    
    /**
     * 该条规则所属于的策略名
     */
    private String strategyName;



    /**
     * 设置监控间隔，非空时同时换算出秒数
     */
    public void setMetricInterval(String metricInterval) {
        // The raw interval text is stored as given, even when it is null or empty.
        this.metricInterval = metricInterval;
        // For null or empty input intervalSeconds is left untouched, so it keeps its previous
        // value, which is 0 on a freshly constructed object.
        if(StringUtils.isNotEmpty(metricInterval)){
            // The conversion runs on every non-empty set, so the two fields stay in step when set
            // through this method; the all-args constructor assigns both fields directly and does
            // not call it.
            this.intervalSeconds = TimeIntervalUtils.toSeconds(metricInterval);
        }
    }


}
