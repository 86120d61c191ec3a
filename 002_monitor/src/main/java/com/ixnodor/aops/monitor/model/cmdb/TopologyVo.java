/*
 * Topology view holding node and edge lists plus one center item.
 */
package com.ixnodor.aops.monitor.model.cmdb;

import lombok.Data;
import lombok.ToString;

import java.util.List;

@Data
@ToString
public class TopologyVo {

    private List<CiInfo> nodes;
    private List<TopologyEdge> edges;
    private CiInfo center;
}
