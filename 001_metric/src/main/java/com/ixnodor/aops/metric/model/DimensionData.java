/*
 * Holds one dimension set for a target, keeping a sorted JSON string and a parsed map of the same
 * dimensions in step through its setter.
 */
package com.ixnodor.aops.metric.model;

import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.ixnodor.aops.metric.util.TagsJsonUtil;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DimensionData {
    /**
     * 其他组件目标名称
     */
    private String targetName;
    /**
     * 维度的json，按key排序后保存
     */
    private String dimensionMapStr;
    /**
     * 维度的Map结构，用于获取具体的维度值
     */
    private Map<String, Object> dimensionMap;

    /**
     * Lombok keeps this hand-written setter instead of generating one, but the all-args
     * constructor assigns fields directly and skips this normalization.
     */
    public void setDimensionMapStr(String dimensionMapStr) {
        // 先进行Json排序
        this.dimensionMapStr = TagsJsonUtil.getTagsOrderJson(dimensionMapStr);
        // Parsing uses the raw argument rather than the reordered string; on null or empty input
        // the previous map is left unchanged.
        if (StringUtils.isNotEmpty(dimensionMapStr)) {
            this.dimensionMap = JsonMapperUtils.parse(dimensionMapStr, Map.class);
        }
    }
}
