/*
 * Queries per-trace call-chain metric rows in four ways: a paged trace list and a matching count
 * for one chain node and metric, a list driven by a query object, and a lookup by trace ids.
 * Generic table operations come from BaseMapper.
 */
package com.ixnodor.aops.monitor.mapper.clickhouse;

import com.ixnodor.aops.monitor.entity.CallChainMetricData;
import com.ixnodor.aops.monitor.entity.CallChainMetricMetadataQuery;
import com.ixnodor.aops.monitor.entity.CallChainOriginalMetricDataEntity;
import com.ixnodor.aops.monitor.mapper.base.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CallChainMetricDataMapper extends BaseMapper<CallChainMetricData> {

    /**
     * pageIndex and pageSize are passed to the mapped statement as given. To page through results,
     * pair this list with selectCallChainNodeTraceCount, called with the same three filters, to
     * get the total.
     */
    List<CallChainOriginalMetricDataEntity> getCallChainNodeTraceList(@Param("callChainId") String callChainId,
                                                                      @Param("nodeId") String nodeId,
                                                                      @Param("metricKey") String metricKey,
                                                                      @Param("pageIndex") Integer pageIndex,
                                                                      @Param("pageSize") Integer pageSize);
    List<CallChainOriginalMetricDataEntity> getCallChainMetricAggregationDesc (CallChainMetricMetadataQuery dto);

    Long selectCallChainNodeTraceCount(@Param("callChainId") String callChainId,
                                       @Param("nodeId") String nodeId,
                                       @Param("metricKey") String metricKey);

    List<CallChainOriginalMetricDataEntity> getTraceListFail(@Param("traceIds") List<String> traceIds,
                                                             @Param("metricKey") String metricKey);
}
