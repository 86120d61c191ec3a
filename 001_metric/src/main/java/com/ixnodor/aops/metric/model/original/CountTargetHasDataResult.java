/*
 * Pairs a target name with a metric key as one result row.
 */
package com.ixnodor.aops.metric.model.original;

import lombok.Data;

@Data
public class CountTargetHasDataResult {

    private String targetName;
    private String metricKey;
}
