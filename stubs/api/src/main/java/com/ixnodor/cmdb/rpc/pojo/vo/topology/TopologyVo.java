// Stand-in for the CMDB RPC API (com.ixnodor.cmdb), which no registry serves: only the members the services call.
package com.ixnodor.cmdb.rpc.pojo.vo.topology;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class TopologyVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<TopologyNode> nodes;
    private List<TopologyEdge> edges;
}
