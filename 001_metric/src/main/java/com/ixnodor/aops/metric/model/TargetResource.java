/*
 * Extends Target with a health value, metric count and monitor strategy list for one object.
 */
package com.ixnodor.aops.metric.model;

import com.ixnodor.aops.metric.entity.MonitorStrategyEntity;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TargetResource extends Target {

    @ApiModelProperty(value = "健康度")
    private Double healthValue;

    @ApiModelProperty(value = "指标数量")
    private Integer countOfMetric;

    @ApiModelProperty(value = "监控策略")
    private List<MonitorStrategyEntity> monitorStrategyList;

    /**
     * Fills only the inherited fields through Target's constructor; the three fields declared here
     * stay null.
     */
    public TargetResource(String targetId, String targetName, String targetShowName) {
        super(targetId, targetName, targetShowName);
    }
}
