/*
 * Request body for a call-chain metric chart: metric key, chain id, nodes, time range, graph type
 * and comparison condition. @ApiModel exposes it in Swagger documentation.
 */
package com.ixnodor.aops.monitor.model.scene;

import com.ixnodor.aops.monitor.enums.MetricGraphTypeEnum;
import com.ixnodor.aops.monitor.model.monitorrule.condition.MetricComparionCondition;

import io.swagger.annotations.ApiModel;

import java.util.List;

import lombok.Data;

@Data
@ApiModel
public class CallChainMetricReqVo {
    private String metricKey;
    private String callChainId;
    private List<String> nodes;
    /**
     * Boxed Long types, so an omitted bound stays null instead of 0.
     */
    private Long startTime;
    private Long endTime;
    private MetricGraphTypeEnum metricGraphType;
    private MetricComparionCondition metricComparionCondition;
}
