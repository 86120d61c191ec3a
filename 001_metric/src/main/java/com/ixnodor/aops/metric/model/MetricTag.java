/*
 * One metric-to-tag link: id is the tag, metricId the metric.
 */
package com.ixnodor.aops.metric.model;

import lombok.Data;

/**
 * 指标与其标签（MetadataMapper.listTagInfo 的一行）
 */
@Data
public class MetricTag {

    /**
     * 标签id
     */
    private Long id;

    private Long metricId;

    private String tagName;
}
