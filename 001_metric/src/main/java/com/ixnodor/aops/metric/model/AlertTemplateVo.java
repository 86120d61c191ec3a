/*
 * Swagger-documented view object for alert template parameters. The dimension parameters are a
 * Set, so duplicates collapse, while the two lists keep order and repeats.
 */
package com.ixnodor.aops.metric.model;

import io.swagger.annotations.ApiModel;

import java.util.List;
import java.util.Set;

import lombok.Data;

@ApiModel
@Data
public class AlertTemplateVo {
    /**
     * 告警参数
     */
    private List<String> alertParams;
    /**
     * 维度参数
     */
    private Set<String> dimensionParams;
    /**
     * 目标参数
     */
    private List<String> targetParams;
}
