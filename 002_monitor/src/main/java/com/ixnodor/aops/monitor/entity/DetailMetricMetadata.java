/*
 * Carries one metric sample: its time, key, name, value, insert time and raw tag string, plus a
 * parsed tag map.
 */
package com.ixnodor.aops.monitor.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.Date;
import java.util.Map;

import lombok.Data;

@Data
public class DetailMetricMetadata {
    private long metricTime;
    private String metricKey;
    private String metricName;
    private double metricValue;
    private Date cwInsertTime;
    private String metricTags;
    /**
     * The parsed tag map is left out of JSON output.
     */
    @JsonIgnore
    private Map<String, String> metricTagMap;
}
