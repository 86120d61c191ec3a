/*
 * Holds one health score for a target and timestamp, with call chain and node ids; JSON output
 * drops a null composition.
 */
package com.ixnodor.aops.metric.model.alert.message;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

@Data

public class HealthScoreMessage {

    private String healthModel;

    private String healthTarget;

    private String ciId;

    private long timestamp;

    private double healthScore;

    private String callChainId;

    private String nodeId;


    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String healthComposition;

}
