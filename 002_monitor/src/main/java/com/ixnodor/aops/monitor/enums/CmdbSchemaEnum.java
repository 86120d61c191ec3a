/*
 * Pairs CMDB field names with the matching metric field names, for example ci_id with targetId and
 * ci_name with targetShowName; SPLIT pairs the pipe character with itself.
 */
package com.ixnodor.aops.monitor.enums;

public enum CmdbSchemaEnum {
    /**
     * cmdb的target 和 属性中的字段
     */
    CIID("ci_id", "targetId"),
    ATTRNAME("attrName", "attrName"),
    CRUXATTR("cruxAttr", "targetName"),
    CINAME("ci_name", "targetShowName"),

    SPLIT("|", "|")
    ;
    private final String cmdbColumn;
    private final String metricColumn;

    private CmdbSchemaEnum(String cmdbColumn, String metricColumn){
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
