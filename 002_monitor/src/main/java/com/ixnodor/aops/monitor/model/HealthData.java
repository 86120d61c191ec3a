/*
 * Lombok bean holding one health score at a time for a model, target and CI.
 */
package com.ixnodor.aops.monitor.model;

import lombok.Data;

@Data
public class HealthData {

    private Long healthTime;

    private Double healthScore;

    private String modelId;

    private String targetName;

    private String ciId;

}
