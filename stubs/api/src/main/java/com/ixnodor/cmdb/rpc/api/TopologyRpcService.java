// Stand-in for the CMDB RPC API (com.ixnodor.cmdb), which no registry serves: only the members the services call.
package com.ixnodor.cmdb.rpc.api;

import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;
import com.ixnodor.cmdb.rpc.pojo.vo.TopologyReqVo;
import com.ixnodor.cmdb.rpc.pojo.vo.topology.TopologyVo;

public interface TopologyRpcService {

    ResponseMessage<TopologyVo> getTopologyInfo(TopologyReqVo topologyReqVo);

    ResponseMessage<TopologyVo> getTopologyInfoV3(TopologyReqVo topologyReqVo);
}
