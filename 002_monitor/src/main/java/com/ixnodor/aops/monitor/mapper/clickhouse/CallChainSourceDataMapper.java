/*
 * Fetches the spans of a trace, either through a tk.mybatis Example the caller builds or by trace
 * id within a start and end time.
 */
package com.ixnodor.aops.monitor.mapper.clickhouse;

import com.ixnodor.aops.monitor.entity.CallChainOriginalSourceData;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.entity.Example;

/**
 * The two overloads share one name, and the arguments the caller passes choose between them.
 */
public interface CallChainSourceDataMapper {

    /**
     * 完整链路查询
     * @param example
     * @return
     */
    List<CallChainOriginalSourceData> selectSpanByTraceId(Example example);

    /**
     * 根据TraceId 查询
     * @param traceId
     * @param startTime
     * @param endTime
     * @return
     */
    List<CallChainOriginalSourceData> selectSpanByTraceId(@Param("traceId") String traceId, @Param("startTime") Long startTime,
                                                          @Param("endTime") Long endTime);
}
