package com.ixnodor.aops.monitor.service;

import com.ixnodor.aops.monitor.entity.CallChainTopologyBasic;
import com.ixnodor.aops.monitor.model.Pageination;
import com.ixnodor.aops.monitor.model.scene.CallChainMetricReqVo;
import com.ixnodor.aops.monitor.model.scene.CallChainMetricResult;
import com.ixnodor.aops.monitor.model.scene.CallChainTypology;
import com.ixnodor.aops.monitor.model.scene.Trace;
import com.ixnodor.aops.monitor.model.scene.TraceSpan;
import com.ixnodor.aops.monitor.model.topology.CallChainHorizontalRelationship;
import com.github.pagehelper.PageInfo;

import java.util.List;

/**
 * Tenant and user ids are primitive longs here, so they are always present. Ids of call chains,
 * traces and components are boxed or String values and can be null.
 */
public interface CallChainTypologyService {
    /**
     * page, pageSize and the text filters are boxed or String values and may be null. ignoreSort
     * is a primitive int and always carries a value.
     */
    PageInfo<CallChainTypology> getCallChainTypologyPage(long accountId, long userId, Integer page, Integer pageSize, String keyword, String ciName,
                                                         String applicationName, String typology, int ignoreSort
    );

    /**
     * Identified by the String id alone, with no tenant or user id.
     */
    void updateCallChain(String id, String name, Integer ignored);

    /**
     * All request fields travel in CallChainMetricReqVo. Only tenant and user are passed
     * separately.
     */
    List<CallChainMetricResult> getCallChainNodeMetricData(long accountId, long userId, CallChainMetricReqVo vo);

    /**
     * 获取调用链拓扑
     *
     * @param accountId   租户ID
     * @param userId      用户ID
     * @param callChainId 调用链id
     * @param startTime   开始时间
     * @param endTime     结束时间
     * @return 调用链拓扑
     */
    List<CallChainTopologyBasic> getCallChainTypology(long accountId, long userId, String callChainId, Long startTime, Long endTime);


    /**
     * 获取追踪调用栈
     *
     * @param accountId
     * @param userId
     * @param traceId
     * @param spanId
     * @return
     */
    List<TraceSpan> getTraceSpanStack(long accountId, long userId, String traceId, Long spanId);

    /**
     * 获取调用链下某个组件最新追踪列表
     *
     * @param callChainId 调用链id
     * @param componentId 组件id (对象主键)
     * @return
     */
    Pageination<Trace> getCallChainNodeTraceList(Pageination pagination, String callChainId, String componentId);

    /**
     * 获取横向关系
     *
     * @param accountId
     * @param userId
     * @param componentId
     * @param callChainId
     * @param startTime
     * @param endTime
     * @return
     */
    CallChainHorizontalRelationship getHorizontalRelationship(long accountId, long userId, String componentId, String callChainId, Long startTime, Long endTime);
}
