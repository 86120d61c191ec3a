// Stand-in for the customised xxl-job executor API (com.xxl.job.core) the handlers are written against; no published
// xxl-job-core has execute(TriggerParam) or TriggerParam.triggerLastTime. Only the members the services use.
package com.xxl.job.core.biz.model;

import lombok.Data;

import java.io.Serializable;

/**
 * 一次触发的参数 (调度中心 "执行一次" 发送的内容)。
 */
@Data
public class TriggerParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String executorHandler;
    private String executorParams;
    /** 分片广播: 当前分片序号与分片总数 */
    private int broadcastIndex;
    private int broadcastTotal;
    /** 本次触发的调度时间 (ms); 0 表示未给出, 由任务取当前时间 */
    private long triggerLastTime;
}
