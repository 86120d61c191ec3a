/*
 * Row holder for call_chain_metric_data: @Table and each @Column tie fields to the table and
 * column names, and @Data supplies getters, setters, equals, hashCode and toString.
 */
package com.ixnodor.aops.monitor.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Data;

/**
 * 调用链节点的 trace 指标数据(ClickHouse)，CallChainMetricDataMapper 的查询结果
 */
@Data
@Table(name = "call_chain_metric_data")
public class CallChainOriginalMetricDataEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "call_chain_id")
    private String callChainId;

    @Column(name = "node_id")
    private String nodeId;

    @Column(name = "trace_id")
    private String traceId;

    @Column(name = "metric_key")
    private String metricKey;

    /**
     * Boxed Long, so an unset metric time stays null rather than reading as 0.
     */
    @Column(name = "metric_time")
    private Long metricTime;

    @Column(name = "metric_value")
    private Double metricValue;

    @Column(name = "trace_start_time")
    private Long traceStartTime;

    @Column(name = "trace_duration")
    private Long traceDuration;
}
