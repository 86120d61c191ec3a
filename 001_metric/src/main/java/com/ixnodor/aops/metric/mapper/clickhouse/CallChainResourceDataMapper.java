/*
 * Declares MyBatis span lookups by trace, beside the generic single-table methods BaseMapper gives
 * for CallChainResourceData.
 */
package com.ixnodor.aops.metric.mapper.clickhouse;

import com.ixnodor.aops.metric.entity.callchain.CallChainResourceData;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.entity.Example;

public interface CallChainResourceDataMapper extends BaseMapper<CallChainResourceData> {

    /**
     * MyBatis finds mapped statements by method name, so this overload and the traceId/time-window
     * one below share the statement id selectSpanByTraceId.
     */
    List<CallChainResourceData> selectSpanByTraceId(Example example);

    /**
     * 根据traceid，起止时间获取指定span原数据
     *
     * @param traceId
     * @param startTime
     * @param endTime
     * @return
     */
    List<CallChainResourceData> selectSpanByTraceId(@Param("traceId") String traceId,
                                                    @Param("startTime") Long startTime,
                                                    @Param("endTime") Long endTime);
}
