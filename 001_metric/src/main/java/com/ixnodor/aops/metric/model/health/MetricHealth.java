/*
 * Holds a target's raw metric health value at a timestamp, and derives grouping keys joining the
 * metric key with its tags or a time bucket.
 */
package com.ixnodor.aops.metric.model.health;

import com.ixnodor.aops.metric.util.TagsJsonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MetricHealth {

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String metricModel;

    private String metricKey;

    private String targetName;

    private Long metricTime;
    //这是某指标的“原始”健康度值
    private Double metricHealthValue;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String metricTags;
    @JsonIgnore
    private String metricAndTags;
    @JsonIgnore
    private String metricAndTime;


    /**
     * The Lombok all-args constructor assigns this field directly, skipping this TagsJsonUtil
     * conversion.
     */
    public void setMetricTags(String metricTags) {
        this.metricTags = TagsJsonUtil.getTagsOrderJson(metricTags);
    }

    public String getMetricAndTags() {
        return metricKey + "_" + metricTags;
    }

    /**
     * Floors metricTime to a multiple of intervalMs: time 125000 with interval 60000 gives
     * key_120000. A null metricTime or a zero interval throws.
     */
    public String getMetricAndTime(long intervalMs) {
        return metricKey + "_" + ((metricTime / intervalMs) * intervalMs);
    }

}
