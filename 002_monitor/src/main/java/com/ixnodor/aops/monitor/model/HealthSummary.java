/*
 * Lombok data holder that pairs a health score with the text of its formula.
 */
package com.ixnodor.aops.monitor.model;

import lombok.Data;

@Data
public class HealthSummary {
    private Double healthScore;
    private String healthComputeFormula;
}
