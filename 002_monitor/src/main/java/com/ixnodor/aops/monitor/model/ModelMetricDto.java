/*
 * Carries one metric definition and keeps its dimension configuration in two forms: a JSON string
 * that Jackson leaves out of its output, and a parsed DimensionConfig object that it includes.
 * Each hand-written setter fills in the other form, so setting either one keeps both in step. The
 * collection interval defaults to 1m when not set.
 */
package com.ixnodor.aops.monitor.model;

import com.ixnodor.aops.monitor.util.JsonMapperUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * @Classname ModelMetricDto
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ModelMetricDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;

    /**
     * 指标code
     */
    private String metricCode;

    /**
     * 指标名
     */
    private String metricName;

    /**
     * 指标类别 1 实体 2 关系
     */
    private int metricType;

    /**
     * 测量范围 1 模型 2 指标
     */
    private int metricScope;

    /**
     * 监测下层对象类型的具体名称(如ALL,主机.磁盘)
     */
    private String metricModel;

    /**
     * 测量对象ID
     */
    private String targetName;

    /**
     * 等级 3预警 4错误 5严重
     */
    private Integer metricLevel;

    /**
     * 采集频率
     */
    private String metricInterval = "1m";

    /**
     * 指标维度配置JSON格式
     */
    @JsonIgnore
    private String dimensionConfigStr;

    /**
     * 指标维度列表
     */
    private DimensionConfig dimensionConfig;

    /**
     * Lombok's all-args constructor assigns both fields directly and does not run this sync.
     */
    public void setDimensionConfigStr(String dimensionConfigStr) throws JsonProcessingException {
        this.dimensionConfigStr = dimensionConfigStr;
        // A null or empty string leaves the previously parsed config in place rather than clearing
        // it.
        if (StringUtils.isNotEmpty(dimensionConfigStr)) {
            this.dimensionConfig = JsonMapperUtils.parse(dimensionConfigStr, DimensionConfig.class);
        }
    }

    public void setDimensionConfig(DimensionConfig dimensionConfig) throws JsonProcessingException {
        this.dimensionConfig = dimensionConfig;
        // A null config leaves the stored string unchanged.
        if (null != dimensionConfig) {
            this.dimensionConfigStr = JsonMapperUtils.toJSONString(dimensionConfig);
        }
    }

}
