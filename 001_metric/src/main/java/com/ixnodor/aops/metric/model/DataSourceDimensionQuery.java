/*
 * Carries the parameters of a dimension lookup over a time range: where the data lives, which
 * metric key or keys, and which dimension. Lombok generates accessors, equality and the empty and
 * all-field constructors, and any field left unset stays null.
 */
package com.ixnodor.aops.metric.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Query data source dimension model
 **/
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DataSourceDimensionQuery {

    /**
     * database name
     */
    private String dataBaseName;

    /**
     * table name
     */
    private String tableName;

    /**
     * model id
     */
    private String modelId;

    /**
     * time seris key
     */
    private String metricKey;

    /**
     * time seris keys
     */
    private List<String> metricKeys;

    /**
     * dimension key
     */
    private String dimensionKey;

    /**
     * start time
     */
    private Long startTime;

    /**
     * end time
     */
    private Long endTime;

    /**
     * datasource id
     */
    private Long dataSourceId;

    /**
     * Fills the table-based target, leaving modelId, metricKeys, dimensionKey and dataSourceId
     * null.
     */
    public DataSourceDimensionQuery(String dataBaseName, String tableName, String metricKey, Long startTime, Long endTime) {
        this.dataBaseName = dataBaseName;
        this.tableName = tableName;
        this.metricKey = metricKey;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * The times come first so that its parameter types differ from the other five-argument
     * constructor, since the same order would not compile; dataBaseName, tableName, metricKeys and
     * dataSourceId stay null.
     */
    public DataSourceDimensionQuery(Long startTime, Long endTime, String modelId, String metricKey, String dimensionKey) {
        this.modelId = modelId;
        this.metricKey = metricKey;
        this.dimensionKey = dimensionKey;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
