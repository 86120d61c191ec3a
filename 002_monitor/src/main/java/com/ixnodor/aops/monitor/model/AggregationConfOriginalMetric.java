/*
 * Subclass for metricType 1 that adds no fields to the base interval settings.
 */
package com.ixnodor.aops.monitor.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class AggregationConfOriginalMetric extends AggregationConfObject implements Serializable {

}
