/*
 * Pairs each CMDB column name with the metric field name it maps to; most pairs are identical, and
 * only ci_id, cruxAttr and ci_name are renamed, to ciId, targetName and targetShowName.
 */
package com.ixnodor.aops.metric.enums;

/**
 * CMDB 监控指标映射列名
 **/
public enum CmdbSchemaEnum {

    CIID("ci_id", "ciId"),
    ATTRNAME("attrName", "attrName"),
    CRUXATTR("cruxAttr", "targetName"),
    MODELNAME("model_name", "model_name"),
    CINAME("ci_name", "targetShowName"),
    SUBEVENTTYPE("subEventType", "subEventType"),
    EVENTTIME("eventTime", "eventTime"),
    EVENTTYPE("eventType", "eventType"),
    MODELID("modelId", "modelId"),
    CONTENT("content", "content"),
    UPDATETIME("update_time", "update_time"),
    /**
     * SPLIT holds a pipe character on both sides rather than a column name.
     */
    SPLIT("|", "|"),
    ;

    private final String cmdbColumn;
    private final String metricColumn;

    CmdbSchemaEnum(String cmdbColumn, String metricColumn) {
        this.cmdbColumn = cmdbColumn;
        this.metricColumn = metricColumn;
    }

    public String getCmdbColumn() {
        return cmdbColumn;
    }

    public String getMetricColumn() {
        return metricColumn;
    }

}
