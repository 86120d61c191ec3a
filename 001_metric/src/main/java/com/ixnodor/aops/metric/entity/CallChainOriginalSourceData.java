/*
 * Maps a call_chain_source_data row describing one span. Trace, span and parent-span IDs link
 * spans into a tree, start and end times are Long values, isError is a nullable Integer flag, and
 * metadata stays an unparsed string.
 */
package com.ixnodor.aops.metric.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Data;

/**
 * 调用链原始 span 数据（ClickHouse），按 traceId 查询
 */
@Data
@Table(name = "call_chain_source_data")
public class CallChainOriginalSourceData implements Serializable {

    @Column(name = "trace_id")
    private String traceId;

    @Column(name = "service_id")
    private String serviceId;

    @Column(name = "service_caller_id")
    private String serviceCallerId;

    @Column(name = "span_id")
    private String spanId;

    @Column(name = "parent_span_id")
    private String parentSpanId;

    @Column(name = "span_start_time")
    private Long spanStartTime;

    @Column(name = "span_end_time")
    private Long spanEndTime;

    @Column(name = "collect_resources_type")
    private String collectResourcesType;

    @Column(name = "is_error")
    private Integer isError;

    @Column(name = "metadata")
    private String metadata;
}
