package com.ixnodor.aops.metric.model.scene;

import lombok.Data;

/**
 * 调用链中的一条 trace
 */
@Data
public class Trace {

    private String traceId;

    private Long traceStartTime;

    private Long traceCostTime;

    /**
     * 1 成功，2 有失败
     */
    private Integer status;
}
