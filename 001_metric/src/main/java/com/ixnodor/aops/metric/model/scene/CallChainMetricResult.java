/*
 * Groups the metric graphs produced for a single call-chain node under that node's ID.
 */
package com.ixnodor.aops.metric.model.scene;

import com.ixnodor.aops.metric.model.MetricGraph;

import io.swagger.annotations.ApiModel;

import java.util.List;

import lombok.Data;

@Data
@ApiModel
public class CallChainMetricResult {

    private String nodeId;
    private List<MetricGraph> metricGraphList;

}
