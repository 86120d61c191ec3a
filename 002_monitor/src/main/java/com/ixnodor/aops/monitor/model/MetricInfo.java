/*
 * Serializable Lombok bean identifying one metric by key, id, code and name, plus an aggregation
 * function string.
 */
package com.ixnodor.aops.monitor.model;

import lombok.Data;

import java.io.Serializable;

@Data
public class MetricInfo implements Serializable {
    private String key;
    private Long metricId;
    private String metricCode;
    private String metricName;
    private String aggFunction;
}
