package com.ixnodor.aops.metric.service;

import com.ixnodor.aops.metric.entity.callchain.CallChainTopologyBasic;
import com.ixnodor.aops.metric.model.callchain.CallChainRootVo;
import com.ixnodor.aops.metric.model.callchain.CallChainTargetVo;
import com.ixnodor.aops.metric.model.common.Pageination;
import com.ixnodor.aops.metric.model.scene.Trace;
import com.ixnodor.aops.metric.model.scene.TraceSpan;

import java.util.List;

/**
 * @description: 调用链service接口
 */
public interface CallChainTypologyService {
    /**
     * 获取调用链traceSpan列表
     *
     * @param accountId 租户ID
     * @param userId    用户ID
     * @param traceId   traceId MD5之后的
     * @param spanId    spanId或父spanId
     * @return List<TraceSpan>
     */
    List<TraceSpan> getTraceSpanStack(long accountId, long userId, String traceId, Long spanId);


    /**
     * 获取根服务为targetName的调用链列表
     *
     * @param page 分页信息
     * @param modelId 模型id
     * @param targetId 目标实例id
     * @return Pageination<Trace>
     */
    Pageination<Trace> getCallChainNodeTraceList(Pageination page, String modelId, String targetId);

    /**
     * 获取调用链聚合场景信息
     *
     * @param modelId  调用链的根服务模型
     * @param page
     * @return Pageination<CallChainRootVo>
     */
    Pageination<CallChainRootVo> getCallChainRootGroup(String modelId, Pageination page);

    /**
     * 获取调用链拓扑图
     *
     * @param accountId  租户ID
     * @param userId     用户ID
     * @param startTime  拓扑图开始时间
     * @param endTime    拓扑图结束时间
     */
    List<CallChainTopologyBasic> getCallChainTypology(long accountId, long userId, String targetId, Long startTime, Long endTime);


    /**
     * 获取调用链根服务列表
     *
     * @param pageination 分页参数
     * @param modelId     模型id
     */
    Pageination<CallChainTargetVo> getCallChainTargetName(String modelId, String targetName,
        Pageination<String> pageination);
}
