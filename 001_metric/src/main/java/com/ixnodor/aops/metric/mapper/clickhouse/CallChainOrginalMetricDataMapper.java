/*
 * Declares MyBatis queries for original call-chain metric rows, adding trace paging and a topology
 * aggregation query to the generic BaseMapper methods for CallChainOriginalMetricDataEntity. The
 * paged trace list and the trace count take the same callChainId, nodeId and metricKey filters. A
 * caller pairs them to report a total alongside one page.
 */
package com.ixnodor.aops.metric.mapper.clickhouse;

import com.ixnodor.aops.metric.entity.CallChainMetricMetadataQuery;
import com.ixnodor.aops.metric.entity.CallChainOriginalMetricDataEntity;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CallChainOrginalMetricDataMapper extends BaseMapper<CallChainOriginalMetricDataEntity> {

    /**
     * description:获取调用链emtry指标链路追踪
     *
     */
    List<CallChainOriginalMetricDataEntity> getCallChainNodeTraceList(
            @Param("callChainId") String callChainId,
            @Param("nodeId") String nodeId,
            @Param("metricKey") String metricKey,
            @Param("pageIndex") Integer pageIndex,
            @Param("pageSize") Integer pageSize);

    /**
     * 获取拓扑节点列表
     *
     * @param callChainMetricMetadataQuery
     * @return
     */
    List<CallChainOriginalMetricDataEntity> getCallChainMetricAggregationDesc(CallChainMetricMetadataQuery callChainMetricMetadataQuery);

    /**
     * Counts over the same filters as the paged list above, without pageIndex or pageSize.
     */
    Long selectCallChainNodeTraceCount(@Param("callChainId") String callChainId,
                                       @Param("nodeId") String nodeId,
                                       @Param("metricKey") String metricKey);
}
