/*
 * Describes one health dependency item: its id, its type (metric or health score) and its
 * importance.
 */
package com.ixnodor.aops.metric.model;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class HealthItemObject {

    @ApiModelProperty("依赖项id")
    private Long itemId;
    @ApiModelProperty("依赖项类型：1:指标 2健康度")
    private Integer itemType;
    @ApiModelProperty("重要度")
    private Integer itemImportance;
}
