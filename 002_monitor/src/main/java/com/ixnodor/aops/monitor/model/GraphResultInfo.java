/*
 * Response bean for one metric graph: it names the metric and target and carries series,
 * statistics or per-dimension series, the time bounds and the attached condition and rule type.
 */
package com.ixnodor.aops.monitor.model;

import com.ixnodor.aops.monitor.model.monitorrule.condition.MetricCondition;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
@ApiModel
public class GraphResultInfo implements Serializable {
    private String metricKey;
    private String modelId;
    private MetricMetadata metric;
    private String targetName;

    /**
     * Under NON_NULL, Jackson drops this key when null; the same applies to the statistics and
     * dimension graph fields.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private List<MetricGraph> result;

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private MetricStatistical metricStatistical;

    private Long startTime;
    private Long endTime;
    private Long changeTime;

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private List<DimensionMetricGraph> dimensionMetricGraphs;

    private MetricCondition monitorCondition;

    private Integer ruleType;

    private List<String> showMetricTagList;

    /**
     * A primitive boolean, so it is always serialized and defaults to false.
     */
    private boolean showPrevious;
}
