/*
 * Declares MyBatis queries for original call-chain source spans: a per-trace count and a paged
 * per-trace span list, on top of the generic BaseMapper methods for CallChainOriginalSourceData.
 */
package com.ixnodor.aops.metric.mapper.clickhouse;

import com.ixnodor.aops.metric.entity.CallChainOriginalSourceData;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.entity.Example;

public interface CallChainSourceDataMapper extends BaseMapper<CallChainOriginalSourceData> {
    Long selectSpanByTraceIdCount(String traceId);

    List<CallChainOriginalSourceData> selectSpanByTraceId(Example example);

    /**
     * Pairs with the count above, taking the same traceId plus pageIndex and pageSize for one
     * page.
     */
    List<CallChainOriginalSourceData> selectSpanByTraceId(@Param("traceId") String traceId,
                                                          @Param("pageIndex") Integer pageIndex,
                                                          @Param("pageSize") Integer pageSize);

}
