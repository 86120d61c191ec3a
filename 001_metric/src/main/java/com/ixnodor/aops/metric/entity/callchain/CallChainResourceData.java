package com.ixnodor.aops.metric.entity.callchain;

import com.google.common.collect.Maps;

import lombok.Data;

import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Table;

/**
 * Call-chain span record; callChainResourceDataList nests child spans under their parent. ciMap
 * starts empty rather than null, but the generated setter can replace it.
 */
@Data
@Table(name = "call_chain_resource_data")
public class CallChainResourceData {

    // 根节点业务编号
    @Column(name = "root_biz_id")
    protected String rootBizId;

    //  标签
    @Column(name = "tags")
    protected String tags;

    //  资源的类型
    @Column(name = "resource_type")
    protected String resourceType;

    //  在同一调用链 span 附加的数据
    @Column(name = "metadata")
    protected String metadata;

    //  全局调用链Id
    @Column(name = "trace_id")
    protected String traceId;

    //  spanId
    @Column(name = "span_id")
    protected String spanId;

    //  父SpanId
    @Column(name = "parent_span_id")
    protected String parentSpanId;

    // span的开始时间
    @Column(name = "start_time")
    protected Long startTime;

    // span结束时间
    @Column(name = "end_time")
    protected Long endTime;


    // 当前trace调用链入口处的开始时间戳
    @Column(name = "trace_start_time")
    protected Long traceStartTime;

    // 当前trace的总时长
    @Column(name = "trace_duration")
    protected Long traceDuration;

    //  请求结果码
    @Column(name = "invoke_code")
    protected Integer invokeCode;

    //  当前 span 的调用时长消耗
    @Column(name = "duration")
    protected Long duration;

    //  指标名字
    @Column(name = "metric_key")
    protected String metricKey;

    //  指标值
    @Column(name = "metric_value")
    protected String metricValue;

    //  异常栈信息
    protected String exception;

    // 子span信息
    protected List<CallChainResourceData> callChainResourceDataList;

    // ci实体信息
    protected Map<String, String> ciMap = Maps.newHashMap();

    /**
     * Success means invokeCode is exactly 0. Because invokeCode is an Integer, a null code
     * returns false.
     */
    public boolean isSuccess() {
        return this.invokeCode != null && this.invokeCode == 0;
    }
}
