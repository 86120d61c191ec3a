/*
 * Serializable Lombok bean describing an object by id, key attribute and display name;
 * TargetResource extends it and calls its three-argument constructor.
 */
package com.ixnodor.aops.metric.model;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class Target implements Serializable {

    /**
     * 对象ID
     */
    @ApiModelProperty("对象ID")
    private String targetId;

    /**
     * 对象关键属性
     */
    @ApiModelProperty("对象关键属性")
    private String targetName;

    /**
     * 对象展示名称
     */
    @ApiModelProperty("对象展示名称")
    private String targetShowName;

    /**
     * Sets only the key attribute, so targetId and targetShowName stay null.
     */
    public Target(String targetName) {
        this.targetName = targetName;
    }
}
