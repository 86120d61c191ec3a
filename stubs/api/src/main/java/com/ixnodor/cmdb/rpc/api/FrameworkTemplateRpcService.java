// Stand-in for the CMDB RPC API (com.ixnodor.cmdb), which no registry serves: only the members the services call.
package com.ixnodor.cmdb.rpc.api;

import com.ixnodor.cmdb.rpc.pojo.vo.FrameworkTemplateVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;

import java.util.List;

public interface FrameworkTemplateRpcService {

    ResponseMessage<List<FrameworkTemplateVo>> getTemplateList(String accountId, String userId);
}
