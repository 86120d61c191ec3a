/*
 * Bundles topology nodes, edges of the imported TopologyEdge type, and monitor hierarchy entries;
 * Lombok generates the accessors.
 */
package com.ixnodor.aops.monitor.model.topology;

import com.ixnodor.cmdb.rpc.pojo.vo.topology.TopologyEdge;

import java.util.List;

import lombok.Data;

@Data
public class TopologyInfo {
    private List<TopologyNode> nodes;

    private List<TopologyEdge> edges;

    private List<MonitorHierarchy> hierarchy;
}
