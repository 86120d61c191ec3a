package com.ixnodor.aops.metric.enums;

/**
 * Fields that ResourceService.processAlert adds to each CI map before it is cached in Redis and
 * copied into alert messages for DOEM. CINAME holds the target name built from the key
 * attributes, under the same field that CmdbSchemaEnum.CRUXATTR's metric column reads back.
 **/
public enum DOEMSchemaEnum {

    CINAME("targetName"),
    CRUXATTR("cruxAttr"),
    MODELNAME("model_name"),
    ;

    private final String metricColumn;

    DOEMSchemaEnum(String metricColumn) {
        this.metricColumn = metricColumn;
    }

    public String getMetricColumn() {
        return metricColumn;
    }

}
