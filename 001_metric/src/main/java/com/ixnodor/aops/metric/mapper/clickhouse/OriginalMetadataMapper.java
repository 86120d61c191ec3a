/*
 * Declares the MyBatis methods over original metric data. They cover metadata and trend listings
 * driven by OriginalMetricMetadataQuery, derived-metric queries driven by DerivedMetricParam, tag
 * and dimension lookups, per-target counts and a raw SQL pass-through. Methods with one query
 * object let the statement read its properties by name; the rest bind each argument under its
 * @Param name. Two methods carry Spring @Cacheable, so a repeat call with the same key parts
 * returns the cached list without running the query.
 */
package com.ixnodor.aops.metric.mapper.clickhouse;

import com.ixnodor.aops.metric.entity.OriginalMetricMetadata;
import com.ixnodor.aops.metric.entity.OriginalMetricMetadataQuery;
import com.ixnodor.aops.metric.entity.nodata.OriginalMetricNoData;
import com.ixnodor.aops.metric.model.DataSourceDimensionQuery;
import com.ixnodor.aops.metric.model.DerivedMetricParam;
import com.ixnodor.aops.metric.model.DimensionConfig;
import com.ixnodor.aops.metric.model.DimensionData;
import com.ixnodor.aops.metric.model.MetaDataDimensionQuery;
import com.ixnodor.aops.metric.model.MetricStatistical;
import com.ixnodor.aops.metric.model.common.MapModel;
import com.ixnodor.aops.metric.model.original.CountTargetHasDataResult;
import com.ixnodor.aops.metric.model.original.OriginalMetricTags;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;
import org.springframework.cache.annotation.Cacheable;

/**
 * 指标原始表
 *
 */
public interface OriginalMetadataMapper {
    /**
     * @return 返回指标数据列表
     * @Title: getOriginalMetric
     * @Description: 获取指标列表
     */
    List<OriginalMetricMetadata> getOriginalMetric(OriginalMetricMetadataQuery originalMetricMetadataQuery);

    /**
     * @return 返回指标数据列表
     * @Title: getOriginalMetricDimension
     * @Description: 获取矩阵指标列表
     */
    List<OriginalMetricMetadata> getOriginalMetricDimension(OriginalMetricMetadataQuery originalMetricMetadataQuery);

    List<OriginalMetricMetadata> getOriginalMetricMetadata(OriginalMetricMetadataQuery originalMetricMetadataQuery);

    /**
     * @return 返回指标数据列表
     * @Title: getOriginalMetricRelevant
     * @Description: 获取关联影响指标列表
     */
    List<OriginalMetricMetadata> getOriginalMetricRelevant(OriginalMetricMetadataQuery originalMetricMetadataQuery);

    /**
     * @return 返回指标数据列表
     * @Title: getOriginalMetricRelevantDimension
     * @Description: 获取关联影响矩阵指标列表
     */
    List<OriginalMetricMetadata> getOriginalMetricRelevantDimension(OriginalMetricMetadataQuery originalMetricMetadataQuery);

    /**
     * @return 返回指标数据列表
     * @Title: getOriginalMetricAggregation
     * @Description: 获取聚合指标列表
     */
    List<OriginalMetricMetadata> getOriginalMetricAggregation(OriginalMetricMetadataQuery originalMetricMetadataQuery);

    /**
     * @param originalMetricMetadataQuery
     * @return 返回指标数据列表
     * @Title: getOriginalMetricAggregationDimension
     * @Description: 获取聚合矩阵
     */
    List<OriginalMetricMetadata> getOriginalMetricAggregationDimension(OriginalMetricMetadataQuery originalMetricMetadataQuery);

    /**
     * @param originalMetricMetadataQuery
     * @return 返回指标数据列表
     * @Title: getOriginalMetricAggregationDesc
     * @Description: 获取拓扑节点列表
     */
    List<OriginalMetricMetadata> getOriginalMetricAggregationDesc(OriginalMetricMetadataQuery originalMetricMetadataQuery);

    List<String> getDimensionValuesList(OriginalMetricMetadataQuery originalMetricMetadataQuery);

    OriginalMetricMetadata insertOriginalMetric(List<OriginalMetricMetadata> originalMetricMetadataList);

    /**
     * The derived-metric queries each take one DerivedMetricParam and return every row as a map
     * from column label to value, so callers read results by column name rather than by typed
     * field.
     */
    List<Map<String, Object>> selectDerivedSingleMetric(DerivedMetricParam derivedMetricParam);

    List<Map<String, Object>> selectDerivedDeltaMetric(DerivedMetricParam derivedMetricParam);

    List<Map<String, Object>> selectDerivedDeltaArgMaxMetric(DerivedMetricParam derivedMetricParam);

    List<Map<String, Object>> selectDerivedCompositeMetric(DerivedMetricParam derivedMetricParam);

    List<OriginalMetricMetadata> getOriginalMetricHealth(OriginalMetricMetadataQuery originalMetricMetadataQuery);

    List<OriginalMetricNoData> countOriginalMetricMetadataGroupByTarget(OriginalMetricMetadataQuery originalMetricMetadataQuery);

    List<OriginalMetricNoData> countOriginalMetricMetadataGroupByTargetDimension(OriginalMetricMetadataQuery originalMetricMetadataQuery);

    /**
     * Each returns one Long per DerivedMetricParam, which is null when no row matches.
     */
    Long getSingleMetricTime(DerivedMetricParam derivedMetricParam);

    Long getCompositeMetricTime(DerivedMetricParam derivedMetricParam);

    /**
     * The whole SQL text is bound under the name sql, and each result row comes back as a map
     * keyed by column label; what runs depends on the string the caller builds.
     */
    List<Map<String, Object>> executeSql(@Param("sql") String sql);

    /**
     * The key joins the target class, the method name and only the first argument, modelId, in the
     * METRIC_KEY_LIST cache of caffeineCacheManager. So a call (m1, 0, 100) followed by (m1, 200,
     * 300) gets the first call's list for the second.
     */
    @Cacheable(value = "METRIC_KEY_LIST", key = "targetClass + methodName + #p0", cacheManager = "caffeineCacheManager")
    List<String> getMetricKeyList(@Param("modelId") String modelId, @Param("startTime") long startTime, @Param("endTime") long endTime);

    /**
     * Takes the same three arguments as getMetricKeyList but has no cache, and returns per-target
     * results as CountTargetHasDataResult.
     */
    List<CountTargetHasDataResult> getMetricKeyGroupTarget(@Param("modelId") String modelId, @Param("startTime") long startTime, @Param("endTime") long endTime);

    /**
     * The database and table names travel as bound parameters together with the time window, model
     * and target.
     */
    List<String> getDataSourceMetricKeyList(@Param(value = "dataBaseName") String dataBaseName, @Param("tableName") String tableName, @Param("startTime")long startTime, @Param("endTime")long endTime, @Param("modelId") String modelId, @Param("targetName")String targetName);

    List<OriginalMetricTags> getDerivativeMetricKey(@Param("dataBaseName") String dataBaseName, @Param("tableName") String tableName, @Param("startTime")long startTime, @Param("endTime")long endTime);

    /**
     * The boxed Integer return lets the result be null when the statement yields no row for this
     * model, metric key and window.
     */
    Integer existsWithMetricKey(@Param("modelId") String modelId, @Param("metricKey") String metricKey, @Param("startTime") Long startTime, @Param("endTime") Long endTime);

    List<OriginalMetricMetadata> getOriginalMetricData(@Param("modelId")String modelId, @Param("targetName")String targetName, @Param("metricKey")String metricKey, @Param("startTime")Long startTime, @Param("endTime")Long endTime);

    List<OriginalMetricMetadata> getMetricTrend(OriginalMetricMetadataQuery originalMetricMetadataQuery);

    List<OriginalMetricMetadata> getMetricAggregationTrend(OriginalMetricMetadataQuery originalMetricMetadataQuery);

    /**
     * Both return a Set, so duplicate tags collapse before the caller sees them.
     */
    Set<String> getDataSourceMetricTags(DataSourceDimensionQuery query);
    Set<String> getMetricTags(MetaDataDimensionQuery query);

    List<OriginalMetricMetadata> getMetricTagsByMetricKeys(MetaDataDimensionQuery query);

    List<MapModel<String>> getDimensionValueList(DataSourceDimensionQuery query);

    /**
     * The key joins target class, method name, modelId, metricKey, targetNames and
     * dimensionConfig, leaving startTime and endTime out. The list and the config enter the key
     * through their string forms, and with no cacheManager named the default manager holds the
     * dimensionData cache.
     */
    @Cacheable(value = "dimensionData", key = "targetClass + methodName + #p2 + #p3 + #p4 + #p5")
    List<DimensionData> getAllDimensionData(@Param("startTime") long startTime, @Param("endTime") long endTime, @Param("modelId") String modelId, @Param("metricKey") String metricKey, @Param("targetNames") List<String> targetNames, @Param("dimensionConfig") DimensionConfig dimensionConfig);

    List<OriginalMetricTags> modelMetricTags(OriginalMetricMetadataQuery metricQuery);

    List<OriginalMetricMetadata> getDimensionMetricTread(OriginalMetricMetadataQuery metricQuery);

    List<OriginalMetricMetadata> getDimensionMetricAggregationTread(OriginalMetricMetadataQuery metricQuery);

    List<MetricStatistical> getMetricStatistical(OriginalMetricMetadataQuery metricQuery);

    /**
     * Takes the same query type as getDimensionValueList but returns bare strings instead of
     * MapModel entries.
     */
    List<String> getDistinctMetricTags(DataSourceDimensionQuery metricQuery);

    List<OriginalMetricMetadata> getWebAggregationTread(OriginalMetricMetadataQuery metricQuery);
}
