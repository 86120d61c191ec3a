/*
 * Describes one topology node by its identity, model, level, icon and health, with
 * Lombok-generated accessors.
 */
package com.ixnodor.aops.monitor.model.topology;

import lombok.Data;

@Data
public class TopologyNode {

    private String ciId;

    private String targetName;

    private String ciName;

    private String modelId;

    private String modelName;

    private String levelId;

    private String levelName;

    private String icon;

    private Double health;

    /**
     * Sets only five fields and stores iconName in icon; targetName, modelName, levelId and health
     * stay null until their setters run.
     */
    public TopologyNode(String ciId, String ciName, String modelId, String levelName, String iconName) {
        this.ciId = ciId;
        this.ciName = ciName;
        this.modelId = modelId;
        this.levelName = levelName;
        this.icon = iconName;
    }
}
