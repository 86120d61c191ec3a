/*
 * Query parameters for listing metric metadata: a required model ID, optional tag, name and target
 * filters, and paging.
 */
package com.ixnodor.aops.metric.model.param;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class MetricMetaDataParam {

    /**
     * When validated, a null, empty or whitespace-only model ID is rejected with this message.
     */
    @ApiModelProperty("模型ID")
    @NotBlank(message = "模型ID不能为空")
    private String metricModel;

    @ApiModelProperty("标签列表")
    private String[] tagIds;

    @ApiModelProperty("指标名称")
    private String metricName;

    @ApiModelProperty("页码")
    private Integer pageNum;

    @ApiModelProperty("条/页")
    private Integer pageSize;

    @ApiModelProperty("对象名称")
    private String targetName;

    @ApiModelProperty("")
    private Boolean showPreview;
}
