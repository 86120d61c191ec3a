/*
 * Describes a monitored object by ID, key attribute and display name, with Swagger annotations for
 * API docs and an optional creator ID.
 */
package com.ixnodor.aops.monitor.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 对象
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Target implements Serializable {
    @ApiModelProperty(value = "对象ID")
    private String targetId;

    @ApiModelProperty(value = "对象关键属性")
    private String targetName;

    @ApiModelProperty(value = "对象展示名称")
    private String targetShowName;

    /**
     * Jackson omits this field when it is null, as it is for objects built with the three-argument
     * constructor.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long createUserId;

    public Target(String targetId, String targetName, String targetShowName) {
        this.targetId = targetId;
        this.targetName = targetName;
        this.targetShowName = targetShowName;
    }
}
