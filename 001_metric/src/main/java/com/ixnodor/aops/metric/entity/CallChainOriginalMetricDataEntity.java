/*
 * Maps a call_chain_metric_data row: a metric key and its value for one node of a call chain, tied
 * to a trace ID and a metric time. Numbers are boxed, so a missing column comes back as null.
 */
package com.ixnodor.aops.metric.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Data;

/**
 * 调用链原始指标数据（ClickHouse），按调用链、节点和指标查询链路追踪
 */
@Data
@Table(name = "call_chain_metric_data")
public class CallChainOriginalMetricDataEntity implements Serializable {

    @Column(name = "call_chain_id")
    private String callChainId;

    @Column(name = "node_id")
    private String nodeId;

    @Column(name = "trace_id")
    private String traceId;

    @Column(name = "metric_key")
    private String metricKey;

    @Column(name = "metric_time")
    private Long metricTime;

    @Column(name = "metric_value")
    private Double metricValue;
}
