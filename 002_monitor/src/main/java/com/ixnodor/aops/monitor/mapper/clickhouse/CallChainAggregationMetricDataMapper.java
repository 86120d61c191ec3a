/*
 * Declares queries over aggregated call-chain metric data. One takes named parameters for a time
 * window, chain, node and metric keys; the other two take a query object whose properties the
 * mapped statements read.
 */
package com.ixnodor.aops.monitor.mapper.clickhouse;

import com.ixnodor.aops.monitor.entity.CallChainAggregationlMetricDataEntity;
import com.ixnodor.aops.monitor.entity.OriginalMetricMetadata;
import com.ixnodor.aops.monitor.entity.OriginalMetricMetadataQuery;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CallChainAggregationMetricDataMapper {

    List<CallChainAggregationlMetricDataEntity> getMaxTimeMetricValue(@Param("startTime") Long startTime,
                                                                      @Param("endTime") Long endTime,
                                                                      @Param("callChainId") String callChainId,
                                                                      @Param("nodeId") String nodeId,
                                                                      @Param("metricKeys") List<String> metricKeys);

    List<OriginalMetricMetadata> getCallChainMetricAggregation (OriginalMetricMetadataQuery dto);

    List<OriginalMetricMetadata> getCallChainMetricAggregationAggregation (OriginalMetricMetadataQuery dto);
}
