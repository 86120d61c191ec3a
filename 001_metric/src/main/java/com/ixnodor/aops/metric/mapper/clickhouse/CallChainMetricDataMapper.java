/*
 * Declares MyBatis queries for call-chain metric traces, on top of the generic single-table
 * methods inherited through BaseMapper for CallChainOriginalMetricDataEntity.
 */
package com.ixnodor.aops.metric.mapper.clickhouse;

import com.ixnodor.aops.metric.entity.CallChainOriginalMetricDataEntity;
import com.ixnodor.aops.metric.entity.callchain.CallChainMetricData;
import com.ixnodor.aops.metric.entity.callchain.CallChainResourceData;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.entity.Example;

public interface CallChainMetricDataMapper extends BaseMapper<CallChainOriginalMetricDataEntity> {

    /**
     * Takes the same three filters as getCallChainNodeTraceList below, so a caller can get the
     * total for paging and then fetch one page with pageIndex and pageSize.
     */
    Long selectCallChainNodeTraceCount(@Param("callChainId") String callChainId,
                                       @Param("nodeId") String nodeId,
                                       @Param("metricKey") String metricKey);

    List<CallChainMetricData> getCallChainNodeTraceList(@Param("callChainId") String callChainId,
                                                        @Param("nodeId") String nodeId,
                                                        @Param("metricKey") String metricKey,
                                                        @Param("pageIndex") Integer pageIndex,
                                                        @Param("pageSize") Integer pageSize);

    /**
     * Fetches rows for a list of trace ids under one metric key; the list reaches the statement as
     * traceIds.
     */
    List<CallChainMetricData> getTraceListFail(@Param("traceIds") List<String> traceIds,
                                               @Param("metricKey") String metricKey);

    /**
     * Takes a tk.mybatis Example criteria object but returns CallChainResourceData rows, not the
     * entity type this mapper is bound to, so it needs its own mapped statement.
     */
    List<CallChainResourceData> selectSpanByTraceId(Example example);

}
