/*
 * Serializable data holder for one object watched by a monitor strategy. It carries Swagger
 * descriptions, and Lombok generates its accessors, equality methods and its no-argument and
 * all-argument constructors.
 */
package com.ixnodor.aops.monitor.model.monitorstrategy;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 监控策略的监控对象
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MonitorStrategyTarget implements Serializable {
    /**
     * Kept fixed so serialized instances stay readable after the class changes.
     */
    private static final long serialVersionUID = 1L;

    @ApiModelProperty( "ID")
    private Long id;

    /**
     * 对象名称
     */
    @ApiModelProperty( "对象名称")
    private String targetName;

    @ApiModelProperty( "策略ID")
    private Long strategyId;

    /**
     * 对象ID
     */
    @ApiModelProperty( "对象ID")
    private String targetId;

    /**
     * ci_name
     */
    @ApiModelProperty( "ci_name")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String targetShowName;

    /**
     * Builds a target that has only its name. The id, strategyId, targetId and targetShowName stay
     * null, so the NON_NULL rule leaves targetShowName out of the JSON output.
     */
    public MonitorStrategyTarget(String targetName) {
        this.targetName = targetName;
    }
}
