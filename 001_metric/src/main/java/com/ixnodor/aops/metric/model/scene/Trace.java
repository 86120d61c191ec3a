package com.ixnodor.aops.metric.model.scene;

import io.swagger.annotations.ApiModel;
import lombok.Data;

/**
 * 调用链节点的一条 trace
 */
@Data
@ApiModel
public class Trace {

    private String traceId;

    /**
     * trace 开始时间
     */
    private Long traceStartTime;

    /**
     * trace 耗时
     */
    private Long traceCostTime;

    /**
     * 状态
     */
    private int status;
}
