// Stand-in for the CMDB RPC API (com.ixnodor.cmdb), which no registry serves: only the members the services call.
package com.ixnodor.cmdb.rpc.api;

import com.ixnodor.cmdb.rpc.pojo.vo.CiChangeLogVo;
import com.ixnodor.cmdb.rpc.pojo.vo.CiDetailVo;
import com.ixnodor.cmdb.rpc.pojo.vo.CiHistoryReqVo;
import com.ixnodor.cmdb.rpc.pojo.vo.CiInfoReqVo;
import com.ixnodor.cmdb.rpc.pojo.vo.PageResponseVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;

import java.util.List;
import java.util.Map;

public interface CiRpcService {

    ResponseMessage<PageResponseVo<CiChangeLogVo>> ciHistory(CiHistoryReqVo ciHistoryReqVo);

    ResponseMessage createCi(CiInfoReqVo ciInfoReqVo);

    ResponseMessage modifyCi(CiInfoReqVo ciInfoReqVo);

    ResponseMessage deleteCi(String accountId, String userId, String modelId, String ciId);

    ResponseMessage<CiDetailVo> getCiDetail(String accountId, String userId, String modelId, String ciId);

    /** 按更新时间段查询模型实例 */
    ResponseMessage<List<Map<String, Object>>> getCiListByTime(String accountId, String userId, String modelId,
                                                               Long startTime, Long endTime, List<String> ciIds);

    /** 两个模型间的实例关系，list 元素为 CiRelationVo */
    ResponseMessage<PageResponseVo> getCiRelationByModelId(String accountId, String userId, String fromModelId,
                                                           String toModelId, Integer pageNum, Integer pageSize);

    /** 给定实例的下游关联实例 */
    ResponseMessage<PageResponseVo> getDownRelationCi(String accountId, String userId, List<String> ciIds, String modelId,
                                                      Integer pageNum, Integer pageSize,
                                                      Map<String, Map<String, Object>> attrCondition);
}
