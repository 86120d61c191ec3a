/*
 * Model relation with forward and inverse names; restrainType is an int that defaults to zero.
 */
package com.ixnodor.aops.monitor.model.cmdb;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class TopologyRelation {
    private String modelRelationId;

    private String relationName;

    private String inverseRelationName;

    private int restrainType;
}
