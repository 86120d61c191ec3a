package com.ixnodor.aops.monitor.model.scene;

import io.swagger.annotations.ApiModel;
import lombok.Data;

/**
 * Lombok generates accessors, equals and hashCode over every field. The times and status are
 * boxed, so unset values are null, not zero.
 */
@Data
@ApiModel
public class TraceSpan {
    /**
     * span AI ID
     */
    private String spanId;

    /**
     * 访问 Caller ID
     */
    private String serviceCallerId;

    /**
     * 所属 span
     */
    private String parentSpanId;

    /**
     * Span 开始时间
     */
    private Long spanStartTime;

    /**
     * Span 结束时间
     */
    private Long spanEndTime;

    /**
     * 节点 AI ID
     */
    private String serviceId;

    /**
     * 元数据
     */
    private String metedata;

    /**
     * Span 类型
     */
    private String type;

    /**
     * Span 状态
     */
    private Integer status;

}
