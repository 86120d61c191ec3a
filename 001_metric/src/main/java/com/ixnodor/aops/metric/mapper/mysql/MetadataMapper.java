/*
 * MyBatis mapper for metric metadata. Its methods fall into four groups: paged and counted queries
 * driven by MetaDataListParam, updates and deletes that take a whole Metadata whose fields act as
 * named parameters, batch lookups by id collections, and per-metric read/update/insert of a
 * last-execute time. Derived-metric lookups split work by interval and by a total/index shard
 * pair.
 */
package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.Metadata;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;
import com.ixnodor.aops.metric.model.MetaDataListParam;
import com.ixnodor.aops.metric.model.MetricTag;
import com.ixnodor.aops.metric.model.metadata.MetricCountVo;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

public interface MetadataMapper extends BaseMapper<Metadata> {
    /**
     * The single unannotated parameter object lets the statement read MetaDataListParam properties
     * by their own names.
     */
    List<Metadata> listMetadataOfPage(MetaDataListParam listParam);

    /**
     * Takes the same parameter type as the paged list, so filters built for one can be reused for
     * the other.
     */
    List<Long> selectMetricIdByModelIdAndTargetId(MetaDataListParam listParam);

    /**
     * Returns one MetricCountVo per group, not one per metric.
     */
    List<MetricCountVo> countMetadataGroupByTarget(MetaDataListParam metaDataListParam);

    /**
     * 批量查询优化，获取指定指标Id对应的标签信息
     *
     * @param metricIds
     * @return
     */
    List<MetricTag> listTagInfo(@Param("metricIds") Collection metricIds);

    /**
     * Returns the affected-row count as a long; zero means no row matched.
     */
    long updateMetricMetadata(Metadata metadata);

    /**
     * Same binding as the update: the statement reads Metadata fields directly, and the count
     * shows whether a row matched.
     */
    long deleteMetricMetadata(Metadata metadata);

    /**
     * The isDeleted flag and modifier fields are supplied by the caller and bound by name
     * alongside the id list.
     */
    long deleteMetricMetadataList(@Param("accountId") Long accountId, @Param("modifiedUserId") Long modifiedUserId,
        @Param("modifiedTime") Date modifiedTime, @Param("isDeleted") Integer isDeleted, @Param("ids") List<Long> ids);

    /**
     * Count-style check on the given Metadata's fields; a nonzero result means a matching row
     * exists.
     */
    long getMetricMetadataCountByMetricKeyOrCode(Metadata metadata);

    /**
     * Same shape as the key-or-code count, but matching on target name or code.
     */
    long getMetricMetadataCountByTargetNameOrCode(Metadata metadata);

    /**
     * Single-row lookup; returns null when nothing matches, and MyBatis throws if several rows
     * match.
     */
    Metadata getMetricMetadataInfoById(Metadata metadata);

    /**
     * Unlike the single-id lookup, this takes accountId and the id list as separate named
     * parameters.
     */
    List<Metadata> getMetricMetadataInfoByIdList(@Param("accountId") long accountId, @Param("ids") List<Long> ids);

    /**
     * Same parameter shape as getMetricMetadataInfoById, kept as a separate statement.
     */
    Metadata getMetricMetadataInfoByIdContainDelete(Metadata metadata);

    /**
     * The collection is explicitly bound under the key "list", whatever its concrete type.
     */
    List<Metadata> getMetricMetadataInfoByIds(@Param("list") Collection ids);

    /**
     * Both values are primitive longs, so neither can be null.
     */
    List<Metadata> getMetricInfoByOriginalMetricId(@Param("accountId") long accountId, @Param("originalMetricId") long originalMetricId);

    long updateMetricScopeByIds(@Param("accountId") long accountId, @Param("metadatas") Collection metadatas);

    /**
     * Returns a Set, so duplicate intervals from the statement collapse into one entry.
     */
    Set<String> getAllDerivedActiveMetricInterval();

    /**
     * Takes a total shard count and an index as named ints, so callers running several instances
     * can each ask for a different slice of the metrics for one interval.
     */
    List<Metadata> getDerivedMetricByIntervalAndShard(@Param("metricInterval") String metricInterval, @Param("total") int total,
        @Param("index") int index);

    /**
     * Boxed Long return: MyBatis yields null when no row exists. A single simple parameter may be
     * referenced under any name in the statement.
     */
    Long getLastExecuteTime(long derivedTaskId);

    List<String> getMetricKeyList(String metricKey, String metricModel);

    /**
     * The Java argument taskId is bound as metricId, the same key insertLastExecuteTime uses, so
     * both statements address a row the same way.
     */
    void updateLastExecuteTime(@Param("metricId") long taskId, @Param("lastExecuteTime") long lastExecuteTime);

    /**
     * Insert counterpart of updateLastExecuteTime; neither returns a count, so the caller decides
     * which one to call.
     */
    void insertLastExecuteTime(@Param("metricId") long metricId, @Param("lastExecuteTime") long lastExecuteTime);

    /**
     * 获取模型，实例下的指标
     * @param accountId
     * @param modelId
     * @param targetName
     * @param strategyIds
     * @return
     */
    List<Metadata> getMetadataByModelTargetStrategy(@Param("accountId") long accountId, @Param("modelId") String modelId, @Param("targetName") String targetName, @Param("strategyIds") List<Long> strategyIds, @Param("isSence") boolean isSence);

    /**
     * 根据模型Id获取不是根指标的指标
     * @param accountId
     * @param modelId
     * @param isDeleted 删除标记
     * @return
     */
    List<Metadata> notOriginalMetadataList(@Param("accountId") long accountId, @Param("modelId") String modelId,
        @Param("isDeleted") int isDeleted);

    /**
     * Takes no parameters, so whatever filtering exists is fixed in the statement itself.
     */
    List<Metadata> getAllMetricMetadataProperty();

    /**
     * Returns plain key strings scoped to one account and model.
     */
    List<String> getMetricKeys(@Param("accountId") long accountId, @Param("metricModel") String metricModel);

    /**
     * Scoped only by account, unlike getMetricKeys.
     */
    List<String> getMetricCodes(@Param("accountId") long accountId);

    /**
     * Same filters as getMetadataList without metricType.
     */
    List<Metadata> getMetadataListByModelAndTarget(@Param("accountId") long accountId, @Param("metricModel") String metricModel,
            @Param("targetName") String targetName);

    /**
     * metricType is a boxed Integer, so it may be null, unlike the primitive accountId.
     */
    List<Metadata> getMetadataList(@Param("accountId") long accountId, @Param("metricModel") String metricModel,
            @Param("metricType") Integer metricType, @Param("targetName") String targetName);
}
