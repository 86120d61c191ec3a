/*
 * Bundles the parameters of one metric chart request: the metric and model, the tag set or target
 * name, the time window, the aggregation, the chart type, and optional comparison and
 * algorithm-analysis conditions. The fields are plain Lombok properties, and the class itself does
 * not check the window or the numeric codes.
 */
package com.ixnodor.aops.metric.model;

import com.ixnodor.aops.metric.enums.MetricGraphTypeEnum;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricAlgorithmCondition;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricComparionCondition;

import io.swagger.annotations.ApiModel;

import lombok.Data;
import lombok.ToString;

/**
 * When not set, the int and boolean fields default to 0 and false, which the field comments define
 * as an aggregated metric with the empty-avoiding aggregation; the Long fields stay null.
 */
@Data
@ToString
@ApiModel
public class GraphQueryVo {
    /**
     * 指标id
     */
    private Long metricId;
    /**
     * 模板id(系统id)
     */
    private String modelId;
    /**
     * 指标key
     */
    private String metricKey;
    /**
     * 维度数据，用于获取具体维度数据，例如 {"devicename":"server01","env":"bj"}
     */
    private String metricTags;
    /**
     * 主体名称，用于获取其他组件名称维度值，例如 log
     */
    private String targetName;
    /**
     * 维度信息
     */
    private DimensionConfig dimensionConfig;
    /**
     * 开始时间
     */
    private Long startTime;
    /**
     * 结束时间
     */
    private Long endTime;
    /**
     * 指标类型 0-聚合指标、1-维度指标、2-即时指标
     */
    private int metricType;
    /**
     * 指标聚合方式，0-默认是避免空值（有值用有的，但是都没有值就查询0，保证曲线都是分界线形式）、1-求和（sum）、2-平均（avg）、3-最大（max）、4-最小(min)、5-聚合取最后一个值（last)、6-TopN
     */
    private int aggType;
    /**
     * 图类型
     */
    private MetricGraphTypeEnum metricGraphType;
    /**
     * 指标同环比条件数据
     */
    private MetricComparionCondition metricComparionCondition;

    /**
     * 指标算法分析条件
     */
    private MetricAlgorithmCondition metricAlgorithmCondition;

    /**
     * 不要修改后端返回的原始数据顺序
     */
    private boolean orderData;

    /**
     * 算法类型的英文名称
     */
    private String algorithmEnglishName;
}
