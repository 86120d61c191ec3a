/*
 * Target plus a health value, a metric count and monitor strategies, with Lombok accessors and
 * Swagger field descriptions.
 */
package com.ixnodor.aops.monitor.model;

import com.ixnodor.aops.monitor.entity.MonitorStrategyEntity;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;

/**
 * With callSuper = false, equals and hashCode compare only these three fields and ignore the
 * inherited Target fields.
 */
@EqualsAndHashCode(callSuper = false)
@Data
@ToString
public class TargetResource extends Target implements Serializable {


    /** 健康度 */
    @ApiModelProperty(value = "健康度")
    private Double healthValue;

    /** 指标数量 */
    @ApiModelProperty(value = "指标数量")
    private Integer countOfMetric;

    /** 监控策略 */
    @ApiModelProperty(value = "监控策略")
    private List<MonitorStrategyEntity> monitorStrategyList;

}
