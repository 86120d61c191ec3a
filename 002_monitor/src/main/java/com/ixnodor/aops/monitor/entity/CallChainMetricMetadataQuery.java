/*
 * Query conditions for call-chain metric metadata, with Lombok supplying accessors,
 * equals/hashCode and toString. The three-argument constructor fills only the chain id list and
 * the time range; every other field keeps its default.
 */
package com.ixnodor.aops.monitor.entity;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 调用链指标查询条件
 *
 */
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@Setter
@Getter
public class CallChainMetricMetadataQuery {
    private String callChainId;
    private List<String> nodes;
    /**
     * The time bounds are primitive longs, so an unset value reads as 0. intervalSeconds is a
     * boxed Long and can be null.
     */
    private long startTime;
    private long endTime;
    private long compareStartTime;
    private long compareEndTime;
    private String metricKey;
    private String aggrType;
    private Long intervalSeconds;
    private List<String> callChainIdList;

    /**
     * A query built this way has a null callChainId, nodes, metricKey and aggrType, and
     * compareStartTime and compareEndTime of 0.
     */
    public CallChainMetricMetadataQuery(List<String> callChainIdList, long startTime, long endTime) {
        this.callChainIdList = callChainIdList;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
