/*
 * Declares MyBatis queries over call-chain aggregation data, each taking one DerivedMetricParam
 * whose properties the mapped statements read by name. The two time lookups return a single Long,
 * which MyBatis gives as null when no row matches. The two select methods return each row as a map
 * from column label to value.
 */
package com.ixnodor.aops.metric.mapper.clickhouse;

import com.ixnodor.aops.metric.entity.CallChainAggregationOriginalMetricDataEntity;
import com.ixnodor.aops.metric.entity.CallChainMetricMetadataQuery;
import com.ixnodor.aops.metric.model.DerivedMetricParam;

import java.util.List;
import java.util.Map;

public interface CallChainAggregationMetricDataMapper{

    Long getSingleMetricTime(DerivedMetricParam derivedMetricParam);

    Long getCompositeMetricTime(DerivedMetricParam derivedMetricParam);

    List<Map<String, Object>> selectDerivedSingleMetric(DerivedMetricParam derivedMetricParam);

    List<Map<String, Object>> selectDerivedCompositeMetric(DerivedMetricParam derivedMetricParam);

    List<CallChainAggregationOriginalMetricDataEntity> getCallChainMetricHealth(CallChainMetricMetadataQuery callChainMetricMetadataQuery);


}
