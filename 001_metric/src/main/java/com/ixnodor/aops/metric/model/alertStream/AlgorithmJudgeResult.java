/*
 * Holds one algorithm judgement keyed by ids, metric and target, keeping tags and point data both
 * as raw input and in parsed form. The setters for data_json and metric_tags derive the parsed or
 * normalized form. getDataJson and getMetricTags parse on first read and cache the result in the
 * field.
 */
package com.ixnodor.aops.metric.model.alertStream;

import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.ixnodor.aops.metric.util.TagsJsonUtil;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AlgorithmJudgeResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String unique_id;

    private String task_id;

    private String metric_key;

    private String target_model;

    private String target_name;

    private Object metric_tags;

    private Map<String, Object> metricTags;

    private long timestamp;

    private String data_json;

    private DataJson dataJson;

    public void setData_json(String data_json) {
        this.data_json = data_json;

        // An empty or null string skips parsing and leaves any earlier dataJson in place.
        if (StringUtils.isNotEmpty(data_json)) {
            this.dataJson = JsonMapperUtils.parse(data_json, DataJson.class);
        }
    }

    public void setDataJson(DataJson dataJson) {
        // A null argument rebuilds the object from data_json instead of clearing it.
        if (null == dataJson ) {
            this.dataJson = JsonMapperUtils.parse(this.data_json, DataJson.class);
        } else {
            this.dataJson = dataJson;
        }
    }

    public DataJson getDataJson() {
        // Parsed on first read and cached, so later reads return the same object.
        if (null == this.dataJson) {
            this.dataJson = JsonMapperUtils.parse(this.data_json, DataJson.class);
        }

        return this.dataJson;
    }

    /**
     * Both Map and other input, via toString, are normalized through
     * TagsJsonUtil.getTagsOrderJson. Null, like an empty map, gives "{}".
     */
    public void setMetric_tags(Object metric_tags) {
        // {"host_ip":"192.168.216.162"}
        if (null == metric_tags || metric_tags instanceof Map) {
            this.metric_tags = TagsJsonUtil.getTagsOrderJson((Map) metric_tags);
        } else {
            this.metric_tags = TagsJsonUtil.getTagsOrderJson(metric_tags.toString());
        }
    }

    public String getMetric_tags(List<String> dimensions) {
        // 根据维度过滤多余的tags
        Map<String, Object> tagsMap = Maps.newHashMap();
        // Filtering needs a non-empty dimension list and metricTags already filled, by its setter
        // or an earlier getMetricTags call; otherwise the stored tag value is returned as it is.
        // Example: dimensions [host_ip] over {host_ip:a, port:80} gives {"host_ip":"a"}, and a
        // dimension absent from the tags maps to null.
        if (CollectionUtils.isNotEmpty(dimensions) && MapUtils.isNotEmpty(this.metricTags)) {
            dimensions.stream().forEach(d -> {
                tagsMap.put(d, this.metricTags.get(d));
            });

            return JsonMapperUtils.toJSONString(tagsMap);
        }

        return this.metric_tags.toString();
    }

    public Map<String, Object> getMetricTags() {
        // Converts only when nothing is cached yet; a Map is reused as it is, and anything else is
        // read as JSON text.
        if (null == this.metricTags && null != this.metric_tags) {
            if (this.metric_tags instanceof Map) {
                this.metricTags = (Map<String, Object>) this.metric_tags;
            } else {
                this.metricTags = JsonMapperUtils.parse(this.metric_tags.toString(), Map.class);
            }
        }
        return this.metricTags;
    }

}
