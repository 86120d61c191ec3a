/*
 * Holds one metric data point for a target object: its time, key, name, value, tags and call chain
 * and node ids. Lombok generates the accessors. The metricTags setter normalizes the tag JSON into
 * ordered form before storing it, and metricTagMap is left out of JSON serialization.
 */
package com.ixnodor.aops.monitor.entity;

import com.ixnodor.aops.monitor.util.TagsJsonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;

import java.sql.Date;
import java.util.List;
import java.util.Map;

@Data
public class OriginalMetricMetadata {
    private String UUID;

    private long metricTime;

    private String targetModel;

    private String targetName;

    private String metricKey;

    private List<String> metricKeys;

    private String metricName;

    private double metricValue;

    private Date cwInsertTime;

    private String callChainId;

    private String nodeId;

    private String metricTags;

    /**
     * 指标标签json映射成map格式
     */
    @JsonIgnore
    private Map<String, String> metricTagMap;

    /**
     * 重写setter，标签json经TagsJsonUtil规整为有序json后保存
     */
    public void setMetricTags(String metricTags) {
        // Lombok does not generate a setter that already exists, so each call to setMetricTags
        // stores the normalized JSON, never the raw input.
        this.metricTags = TagsJsonUtil.getTagsOrderJson(metricTags);
    }
}
