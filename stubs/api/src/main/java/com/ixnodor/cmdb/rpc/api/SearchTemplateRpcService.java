// Stand-in for the CMDB RPC API (com.ixnodor.cmdb), which no registry serves: only the members the services call.
package com.ixnodor.cmdb.rpc.api;

import com.ixnodor.cmdb.rpc.pojo.vo.CiListRpcReqVo;
import com.ixnodor.cmdb.rpc.pojo.vo.CiPathRpcReqVo;
import com.ixnodor.cmdb.rpc.pojo.vo.PageResponseVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;
import com.ixnodor.cmdb.rpc.pojo.vo.SearchTemplateRpcVo;

import java.util.Map;

public interface SearchTemplateRpcService {

    ResponseMessage<PageResponseVo<Map<String, Object>>> getCiListByTemplate(CiListRpcReqVo ciListRpcReqVo);

    ResponseMessage<SearchTemplateRpcVo> getSearchTemplate(String accountId, String userId, Integer templateId);

    ResponseMessage<PageResponseVo<SearchTemplateRpcVo>> getSearchTemplateList(String accountId, String userId, Integer pageNum,
                                                                             Integer pageSize, String name);

    ResponseMessage<PageResponseVo<Map<String, String>>> selectCisByPath(CiPathRpcReqVo ciPathRpcReqVo);
}
