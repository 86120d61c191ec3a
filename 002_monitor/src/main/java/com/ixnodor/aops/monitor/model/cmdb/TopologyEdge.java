/*
 * Holds one directed edge of a topology between two CIs, together with its relation. Unknown JSON
 * fields are ignored when it is read.
 */
package com.ixnodor.aops.monitor.model.cmdb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * 拓扑连线，source 和 target 为 ciId
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TopologyEdge {

    private String source;

    private String target;

    private TopologyRelation relation;
}
