/*
 * Holds a metric definition whose aggregation config and attributes exist both as JSON strings and
 * as parsed objects, kept in step by custom setters that override Lombok's. Setting either form
 * parses or serializes it into the other through one shared, lenient Jackson mapper. Target names
 * are filled from the target list only while none are set. The interval setter pushes the interval
 * into an existing aggregation config, so it must run after that config is set.
 */
package com.ixnodor.aops.monitor.model;

import com.ixnodor.aops.monitor.util.TimeIntervalUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class MetricMetadata implements Serializable {
    @JsonIgnore
    private static final ObjectMapper objectMapper = new ObjectMapper();
    static {
        // Lets stored JSON carry fields the config classes lack without failing the read.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
    private Long id;

    private String metricCode;

    private String metricKey;

    private String metricName;

    private int metricType;

    private int metricScope;

    private Long dataSourceId;

    private String dataSourceTable;

    private List<String> analysisDimensions;

    private String metricModel;

    private Integer metricLevel;
    private String targetMatchRule;
    /**
     * Stays the default until a setter overwrites it, and is not copied into the aggregation
     * config unless setMetricInterval runs after that config exists.
     */
    private String metricInterval = "1m";

    /**
     * Hidden from Jackson, so JSON reads and writes go through the object form.
     */
    @JsonIgnore
    private String aggregationConf;

    private AggregationConfObject aggregationConfObject;

    @JsonIgnore
    private String metricAttribute;

    private MetricAttributeObject metricAttributeObject;

    private DimensionConfig dimensionConfig;

    private List<TagInfo> tags;

    private List<String> targetNames;

    private List<TargetResource> targetList;

    /**
     * A null argument clears the object but leaves the previous aggregationConf string in place.
     */
    public void setAggregationConfObject(AggregationConfObject aggregationConfObject) throws JsonProcessingException {
        this.aggregationConfObject = aggregationConfObject;
        if (null != aggregationConfObject) {
            this.aggregationConf = objectMapper.writeValueAsString(aggregationConfObject);
        }
    }

    /**
     * Null or empty input keeps the old object; invalid JSON throws after the string is stored but
     * before the object changes.
     */
    public void setAggregationConf(String aggregationConf) throws JsonProcessingException {
        this.aggregationConf = aggregationConf;
        if (StringUtils.isNotEmpty(aggregationConf)) {
            this.aggregationConfObject = objectMapper.readValue(aggregationConf, AggregationConfObject.class);
        }
    }

    public void setMetricAttribute(String metricAttribute) throws JsonProcessingException {
        this.metricAttribute = metricAttribute;
        if (StringUtils.isNotEmpty(metricAttribute)) {
            this.metricAttributeObject = objectMapper.readValue(metricAttribute, MetricAttributeObject.class);
        }
    }

    /**
     * Same pairing as the aggregation setters: a null object keeps the old metricAttribute string.
     */
    public void setMetricAttributeObject(MetricAttributeObject metricAttributeObject) throws JsonProcessingException {
        this.metricAttributeObject = metricAttributeObject;
        if (null != metricAttributeObject) {
            metricAttribute = objectMapper.writeValueAsString(metricAttributeObject);
        }
    }

    /**
     * Example: targets named A and B with no names set give targetNames [A, B]; if names already
     * exist, only targetList changes.
     */
    public void setTargetList(List<TargetResource> targetList) {
        this.targetList = targetList;
        if (CollectionUtils.isNotEmpty(targetList) && CollectionUtils.isEmpty(targetNames)) {
            List<String> targetNameList = Lists.newArrayList();
            targetList.stream().forEach(t -> targetNameList.add(t.getTargetName()));
            this.targetNames = targetNameList;
        }
    }

    /**
     * Only takes effect while no target names are set; use updateTargetNames to overwrite.
     */
    public void setTargetNames(List<String> targetNames) {
        if (CollectionUtils.isEmpty(this.targetNames)) {
            this.targetNames = targetNames;
        }
    }

    /**
     * Replaces unconditionally, null included, unlike setTargetNames.
     */
    public void updateTargetNames(List<String> targetNames) {
        this.targetNames = targetNames;
    }

    /**
     * Only an aggregation config that is already set receives the interval and its seconds; its
     * string form is then rewritten so both forms match.
     */
    public void setMetricInterval(String metricInterval) throws JsonProcessingException {
        this.metricInterval = metricInterval;
        if (aggregationConfObject != null) {
            aggregationConfObject.setInterval(metricInterval);
            aggregationConfObject.setIntervalSeconds(TimeIntervalUtils.toSeconds(metricInterval));
            aggregationConf = objectMapper.writeValueAsString(aggregationConfObject);
        }
    }
}
