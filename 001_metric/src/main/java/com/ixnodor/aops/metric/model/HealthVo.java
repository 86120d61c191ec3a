/*
 * Flat view of one health record: status, model, target and scope identify it; score and formula
 * describe its result.
 */
package com.ixnodor.aops.metric.model;

import lombok.Data;

/**
 * 对象健康度：健康状态记录加上健康分与计算公式
 */
@Data
public class HealthVo {

    private Long id;

    /**
     * 健康度计算状态
     */
    private Integer status;

    private String model;

    private String target;

    private Integer scope;

    /**
     * 健康分，未查到时为 null
     */
    private Double score;

    private String healthComputeFormula;
}
