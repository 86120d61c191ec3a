/*
 * Holds a health score with its target name, CI id and model id.
 */
package com.ixnodor.aops.metric.model.health;

import lombok.Data;

@Data
public class HealthScoreDto {

    private String targetName;

    private String ciId;

    private String modelId;

    private double healthScore;

}
