// Stand-in for the CMDB RPC API (com.ixnodor.cmdb), which no registry serves: only the members the services call.
package com.ixnodor.cmdb.rpc.api;

import com.ixnodor.cmdb.rpc.pojo.vo.ModelDetailVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ModelGroupListVo;
import com.ixnodor.cmdb.rpc.pojo.vo.PageResponseVo;

import java.util.List;
import java.util.Map;

public interface ModelDataRpcService {

    PageResponseVo<Map<String, Object>> getCiList(String accountId, String modelId, Integer pageNum, Integer pageSize,
                                                  Map<String, Map<String, Object>> attrCondition);

    PageResponseVo<Map<String, Object>> getCiList(String accountId, String userId, String modelId, Integer pageNum,
                                                  Integer pageSize, Map<String, Map<String, Object>> attrCondition);

    List<ModelDetailVo> getModelDetail(String accountId, List<String> modelIds);

    /** 模型分组树 */
    List<ModelGroupListVo> getModelList(String accountId);
}
