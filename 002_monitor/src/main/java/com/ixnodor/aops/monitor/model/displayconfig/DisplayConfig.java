/*
 * Carries a single metric id for display configuration.
 */
package com.ixnodor.aops.monitor.model.displayconfig;

import lombok.Data;

@Data
public class DisplayConfig {
    private long metricId;
}
