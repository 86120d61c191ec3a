/*
 * Carries the shared parameters of the multi-dimensional analysis algorithm; Jackson maps each
 * field to a snake_case JSON key, and Lombok's @Data supplies getters, setters, equals, hashCode
 * and toString.
 */
package com.ixnodor.aops.monitor.model.multiDimension;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * @description 多维分析算法的通用参数
 */
@Data
public class MultiDimensionAlgorithmGeneric {

    @JsonProperty("measures")
    private List<String> measures;//指标

    @JsonProperty("interval")
    private Long interval;//间隔

    @JsonProperty("date_name")
    private String dateName;//时间维度名称

    @JsonProperty("drill_down_mode")
    private String drillDownMode;//下钻方式

    /**
     * Typed as Object, so a start node given in JSON as a string, array or object is kept in
     * whatever form Jackson binds it.
     */
    @JsonProperty("start_node")
    private Object startNode;//下钻起点

    /**
     * Primitive int: when the JSON omits this key the value stays 0, not null, so a missing key
     * and zero look the same.
     */
    @JsonProperty("depth")
    private int depth;//下钻深度

    @JsonProperty("k")
    private int k;//保留节点数量

    @JsonProperty("drill_depth")
    private int drillDepth;//每层下钻的深度

    @JsonProperty("extractor_types")
    private List<String> extractorTypes;//指标抽取器类型

    @JsonProperty("aggregation_types")
    private List<String> aggregationTypes;//聚合类型

    @JsonProperty("insight_types")
    private List<String> insightTypes;//洞察器

    // insight_parameters
    @JsonProperty("insight_parameters")
    private Map<String, Map<String, Object>> insightParameters;

    @JsonProperty("impact")
    private String impact;//指标影响度算法

    @JsonProperty("impact_threshold")
    private int impactThreshold;

    @JsonProperty("sig_threshold")
    private int sigThreshold;

    @JsonProperty("max_running_time")
    private int maxRunningTime;

    @JsonProperty("data_duration")
    private String dataDuration;

    @JsonProperty("disorder_dimensions")
    private List<String> disorderDimensions;

    /**
     * The JSON key is ordered_dimensions while the Java property is orderDimensions.
     */
    @JsonProperty("ordered_dimensions")
    private List<String> orderDimensions;
}
