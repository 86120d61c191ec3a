/*
 * Carries one metric sample for display: the target and its model, the metric key and name, the
 * sample time and whole-number value, and its tags as a JSON string.
 */
package com.ixnodor.aops.metric.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.ToString;

import java.util.Date;

@Data
@ToString
@ApiModel("查询DEMO")
public class MerticVo {

    @ApiModelProperty("监控对象所属模型")
    private String targetModel;
    @ApiModelProperty("监控对象")
    private String targetName;
    @ApiModelProperty("指标的key")
    private String metricKey;
    @ApiModelProperty("指标名称")
    private String metricName;
    @ApiModelProperty("时间")
    private Date metricTime;
    @ApiModelProperty("指标值")
    private Long metricValue;
    @ApiModelProperty("标签组json")
    private String metricTags;
}
