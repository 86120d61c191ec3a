/*
 * Serializable Lombok bean pairing a monitor strategy's status and health run status with a metric
 * id, model id and target name.
 */
package com.ixnodor.aops.metric.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The generated all-args constructor follows field declaration order.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SceneRuleStatus implements Serializable {
    /**
     * 监控策略
     */
    private Long monitorStrategyId;
    /**
     * 状态
     */
    private Integer status;

    /**
     * 健康度运行状态
     */
    private Integer healthRunStatus;


    /**
     * 指标id
     */
    private Long metricId;
    /**
     * 模型id
     */
    private String modelId;

    /**
     * 对象名称
     */
    private String targetName;


}
