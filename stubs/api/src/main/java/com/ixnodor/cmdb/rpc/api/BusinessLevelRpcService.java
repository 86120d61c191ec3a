// Stand-in for the CMDB RPC API (com.ixnodor.cmdb), which no registry serves: only the members the services call.
package com.ixnodor.cmdb.rpc.api;

import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;

public interface BusinessLevelRpcService {

    /** 业务层级模型(JSON) */
    ResponseMessage<String> getModel(String accountId, String userId);

    ResponseMessage<String> getModel(String accountId, String userId, Integer templateId);
}
