package com.ixnodor.aops.monitor.mapper.clickhouse;

import com.ixnodor.aops.monitor.entity.OriginalMetricMetadata;
import com.ixnodor.aops.monitor.entity.OriginalMetricMetadataQuery;
import com.ixnodor.aops.monitor.entity.OriginalModelMetric;
import com.ixnodor.aops.monitor.model.GraphQueryVo;
import com.ixnodor.aops.monitor.model.MetricGraph;
import com.ixnodor.aops.monitor.model.MetricStatistical;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * The interface Original metadata mapper.
 */
public interface OriginalMetadataMapper {

    /**
     * Gets original metric.
     *
     * @return the original metric
     */
    List<OriginalMetricMetadata> getOriginalMetric();

    /**
     * Gets original metric aggregation desc.
     *
     * @param model the model
     * @return the original metric aggregation desc
     */
    List<OriginalMetricMetadata> getOriginalMetricAggregationDesc(OriginalMetricMetadataQuery model);
    List<OriginalMetricMetadata> getOriginalMetricDimensionNoOrder(OriginalMetricMetadataQuery model);

    /**
     * Gets graph.
     *
     * @param graphQueryVo the graph query vo
     * @return the graph
     */
    List<MetricGraph> getGraph(GraphQueryVo graphQueryVo);

    /**
     * Execute sql list.
     *
     * @param sql the sql
     * @return the list
     */
    List<Map<String, Object>> executeSql(@Param("sql") String sql);

    /**
     * 由给定参数从clickhouse获取监控项指标数据
     *
     * @param startTime    the start time
     * @param endTime      the end time
     * @param modelId      the model id
     * @param targetName       the target name
     * @param originMetrics the origin metrics
     * @return metric value
     */
    List<OriginalMetricMetadata> getMetricValue(@Param("startTime") Long startTime, @Param("endTime") Long endTime,
                                                @Param("modelId") String modelId,
                                                @Param("targetName") String targetName,
                                                @Param("metricKeys") List<String> originMetrics);

    /**
     * 由给定参数从clickhouse获取某一数据点（一般是最大时间）的监控数据值
     *
     * @param startTime    the start time
     * @param endTime      the end time
     * @param modelId      the model id
     * @param targetName       the target name
     * @param originMetrics the origin metrics
     * @return max time metric value
     */
    List<OriginalMetricMetadata> getMaxTimeMetricValue(@Param("startTime") Long startTime, @Param("endTime") Long endTime,
                                                       @Param("modelId") String modelId,
                                                       @Param("targetName") String targetName,
                                                       @Param("metricKeys") List<String> originMetrics);

    /**
     * 获取原始指标趋势图
     *
     * @param dto the dto
     * @return metric trend
     */
    List<OriginalMetricMetadata> getMetricTrend(OriginalMetricMetadataQuery dto);

    /**
     * 获取原始指标聚合后的趋势图
     *
     * @param dto the dto
     * @return metric aggregation trend
     */
    List<OriginalMetricMetadata> getMetricAggregationTrend(OriginalMetricMetadataQuery dto);

    /**
     * 监控项聚合后时间序列
     *
     * @param dto the dto
     * @return dimension metric tread
     */
    List<OriginalMetricMetadata> getDimensionMetricTread(OriginalMetricMetadataQuery dto);

    /**
     * 监控项聚合后时间序列
     *
     * @param dto the dto
     * @return dimension metric aggregation tread
     */
    List<OriginalMetricMetadata> getDimensionMetricAggregationTread(OriginalMetricMetadataQuery dto);

    /**
     * 监控项聚合后时间序列
     *
     * @param dto the dto
     * @return dimension metric tread
     */
    List<OriginalMetricMetadata> getDimensionMetricTreadForRpc(OriginalMetricMetadataQuery dto);

    /**
     * 监控项聚合后时间序列
     *
     * @param dto the dto
     * @return dimension metric aggregation tread
     */
    List<OriginalMetricMetadata> getDimensionMetricAggregationTreadForRpc(OriginalMetricMetadataQuery dto);

    /**
     * 原始指标聚合值
     *
     * @param dto the dto
     * @return metric statistical
     */
    List<MetricStatistical> getMetricStatistical(OriginalMetricMetadataQuery dto);

    /**
     * Gets model metric aggregation trend.
     *
     * @param startTime           the start time
     * @param endTime             the end time
     * @param modelIds            the model ids
     * @param metricCodes         the metric codes
     * @param targetNames         the target names
     * @param aggregationInterval the aggregation interval
     * @return the model metric aggregation trend
     */
    List<OriginalModelMetric> getModelMetricAggregationTrend(@Param("startTime") Long startTime,
                                                             @Param("endTime") Long endTime,
                                                             @Param("modelIds") List<String> modelIds,
                                                             @Param("metricCodes") List<String> metricCodes,
                                                             @Param("targetNames") List<String> targetNames,
                                                             @Param("aggregationIntervalMs") long aggregationInterval);

    List<OriginalMetricMetadata> getWebAggregationTread(OriginalMetricMetadataQuery metadataQuery);
}
