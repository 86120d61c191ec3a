/*
 * Holds one raw metric sample: its target, key, name, time, value and tags. It is a plain Lombok
 * bean with no table mapping.
 */
package com.ixnodor.aops.metric.entity;

import com.ixnodor.aops.metric.util.TagsJsonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.Date;
import java.util.Map;

import lombok.Data;

@Data
public class OriginalMetricMetadata {
    private String UUID;
    private String targetModel;
    private String targetName;
    private String metricKey;
    private String metricName;
    private long metricTime;
    private double metricValue;
    private String metricTags;
    private String rawMetric;
    private Date cwInsertTime;


    /**
     * Jackson skips this map during serialization, and nothing here fills it from metricTags.
     */
    @JsonIgnore
    private Map<String, Object> metricTagMap;

    /**
     * Replaces the Lombok setter, so the field holds the output of TagsJsonUtil.getTagsOrderJson
     * instead of the string as given.
     */
    public void setMetricTags(String metricTags) {
        this.metricTags = TagsJsonUtil.getTagsOrderJson(metricTags);
    }
}
