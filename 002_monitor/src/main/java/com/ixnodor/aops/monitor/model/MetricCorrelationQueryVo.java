/*
 * Request parameters for a metric correlation query with a time window and optional call-chain
 * lookup.
 */
package com.ixnodor.aops.monitor.model;

import lombok.Data;

@Data
public class MetricCorrelationQueryVo {
    private String modelId;
    private String ciId;
    private String metric;
    private Integer top;
    private Long startTime;
    private Long endTime;
    /**
     * Defaults to false when unset.
     */
    private Boolean isCallChain = false;
    private String callChainId;
}
