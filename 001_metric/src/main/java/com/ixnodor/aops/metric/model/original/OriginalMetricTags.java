/*
 * Carries a metric key with its tag dimensions, kept both as reordered JSON text and as a parsed
 * map.
 */
package com.ixnodor.aops.metric.model.original;

import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.ixnodor.aops.metric.util.TagsJsonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class OriginalMetricTags {
    private String metricKey;
    // 需要对json进行保序整理,再反序列化
    @JsonIgnore
    private String dimensionMapStr;
    private Map<String, Object> dimensionMap;

    public void setDimensionMapStr(String dimensionMapStr) {
        this.dimensionMapStr = TagsJsonUtil.getTagsOrderJson(dimensionMapStr);
        // A null or empty string leaves dimensionMap unchanged, and parsing reads the argument as
        // given rather than the reordered text.
        if (StringUtils.isNotEmpty(dimensionMapStr)) {
            dimensionMap = JsonMapperUtils.parse(dimensionMapStr, Map.class);
        }
    }
}
