/*
 * Captures every JSON property into an insertion-ordered map through the any-setter and writes
 * them back through the any-getter, so key order survives a round trip.
 */
package com.ixnodor.aops.metric.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 指标属性(metric_attribute 列的 JSON)。代码不读取其中的任何字段，属性原样保留，序列化时原样写回。
 */
@EqualsAndHashCode
@ToString
public class MetricAttributeObject implements Serializable {

    /**
     * The generated equals and hashCode compare this map, so objects with the same attributes are
     * equal.
     */
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    @JsonAnySetter
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }
}
