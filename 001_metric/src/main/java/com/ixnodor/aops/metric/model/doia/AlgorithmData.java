/*
 * Carries the settings for an algorithm data job: source SQL, database and table, target, metric
 * key and an optional time window. Jackson leaves interval, startTime and endTime out of the JSON
 * when they are null.
 */
package com.ixnodor.aops.metric.model.doia;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

@Data
public class AlgorithmData {
    private String sql;
    private String dbName;
    private String tableName;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long interval;
    private String targetModel;
    private String targetName;
    private String metricKey;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long startTime;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long endTime;
    /**
     * These defaults are sent as "", "0", "value", "timestamp" and "" unless the caller overwrites
     * them.
     */
    private String updateCycle = "";
    private String cronStart = "0";
    private String dataField = "value";
    private String dateField = "timestamp";
    private String callChainId;
    private String nodeId;
    private String dimensionConditionSql = "";

}
