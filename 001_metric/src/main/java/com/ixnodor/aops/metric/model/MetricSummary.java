/*
 * Summarizes a metric and keeps its dimension configuration in two forms, a parsed object and a
 * JSON string. Each setter refreshes the other form. Only the object reaches JSON output, since
 * the string field is ignored.
 */
package com.ixnodor.aops.metric.model;

import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

@Data
public class MetricSummary {
    private Long metricId;
    private String metricCode;
    private String metricKey;
    private String metricName;
    @JsonIgnore
    private String dimensionConfigStr;

    /**
     * The string is stored before parsing, so a parse failure throws with the new string already
     * set. Null or empty input leaves the previous object unchanged.
     */
    public void setDimensionConfigStr(String dimensionConfigStr) throws JsonProcessingException {
        this.dimensionConfigStr = dimensionConfigStr;
        if (StringUtils.isNotEmpty(dimensionConfigStr)) {
            this.dimensionConfig = JsonMapperUtils.parse(dimensionConfigStr, DimensionConfig.class);
        }
    }

    /**
     * A null argument clears the object but leaves the stored string as it was.
     */
    public void setDimensionConfig(DimensionConfig dimensionConfig) throws JsonProcessingException {
        this.dimensionConfig = dimensionConfig;
        if (null != dimensionConfig) {
            this.dimensionConfigStr = JsonMapperUtils.toJSONString(dimensionConfig);
        }
    }

    private DimensionConfig dimensionConfig;
}
