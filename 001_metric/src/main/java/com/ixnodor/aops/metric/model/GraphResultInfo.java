/*
 * Holds a metric graph query result for one metric, model and target over a start/end time window,
 * with its condition and rule type, as a Lombok-generated data holder.
 */
package com.ixnodor.aops.metric.model;

import com.ixnodor.aops.metric.model.monitorrule.condition.MetricCondition;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;

import lombok.Data;
import lombok.ToString;

import java.util.List;

@Data
@ToString
@ApiModel
public class GraphResultInfo {

    private String metricKey;

    private String modelId;

    private String targetName;

    /**
     * Omitted from JSON when null, as are the statistics and dimension graphs below.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<MetricGraph> result;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private MetricStatistical metricStatistical;

    private Long startTime;

    private Long endTime;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<DimensionMetricGraph> dimensionMetricGraphs;

    private MetricCondition monitorCondition;

    private Integer ruleType;

    private List<String> showMetricTagList;
}
