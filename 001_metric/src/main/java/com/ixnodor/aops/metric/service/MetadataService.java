package com.ixnodor.aops.metric.service;

import com.ixnodor.aops.metric.entity.Metadata;
import com.ixnodor.aops.metric.model.Algorithm;
import com.ixnodor.aops.metric.model.DimensionInfo;
import com.ixnodor.aops.metric.model.GraphQueryVo;
import com.ixnodor.aops.metric.model.GraphResultInfo;
import com.ixnodor.aops.metric.model.MetricMetadata;
import com.ixnodor.aops.metric.model.MetricSummary;
import com.ixnodor.aops.metric.model.metadata.MetricCountVo;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRule;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleView;
import com.github.pagehelper.PageInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ibatis.annotations.Param;

/**
 * Service - Metadata.
 */
public interface MetadataService {

    /**
     * 指标列表
     *
     * @param pageNum  当前页
     * @param pageSize 每页大小
     * @param modelId  模型名称
     * @param tagIds   指标名称
     * @param keyword
     * @param enabled  是否使用 true or false 可用 or 不可用
     * @param scope metric类型(1-复合，2-单维度指标)
     */
    PageInfo<MetricMetadata> listMetadataOfPage(long accountId, Integer pageNum, Integer pageSize, String modelId,
        String targetName, @Param("tagIds") String[] tagIds, String keyword, String sortField, Boolean enabled, String sortOrder, String scope);

    /**
     * 保存
     *
     * @param accountId
     * @param userId
     * @param dto
     * @return 增添metricId
     */
    MetricMetadata insertMetricMedata(long accountId, long userId, MetricMetadata dto);

    /**
     * 更新
     *
     * @param accountId
     * @param userId
     * @param dto
     */
    MetricMetadata updateMetricMetadata(long accountId, long userId, MetricMetadata dto);

    /**
     * 删除
     *
     * @param accountId
     * @param userId
     * @param id
     * @param validateRule 是否校验指标已经有告警规则   true 校验   false 不校验
     */
    List<MonitorRuleView> deleteMetricMetadata(long accountId, long userId, Long id, boolean validateRule);

    /**
     * 批量删除
     *
     * @param accountId
     * @param userId
     * @param ids
     * @param validateRule 是否校验指标已经有告警规则   true 校验   false 不校验
     */
    boolean deleteMetricMetadataList(long accountId, long userId, List<Long> ids,boolean validateRule);

    /**
     * validateRule has the same meaning as in deleteMetricMetadata. sceneid names the scene that
     * owns the metric.
     */
    boolean deleteSceneMetricMedata(long accountId, long userId,Long id , Long sceneid, boolean validateRule);

    /**
     * 查询编辑用指标实例
     *
     * @param accountId
     * @param metricId
     */
    MetricMetadata getMetricMetadataInfoById(long accountId, Long metricId);

    /**
     * 查看指标实例
     *
     * @param accountId
     * @param metricId
     */
    MetricMetadata getMetricMetadataById(long accountId, Long metricId);

    /**
     * The third argument is named targetName, although the method name refers to a target id.
     */
    List<Long> getMetricIdByModelIdAndTargetId(long accountId, String modelId, String targetName);

    /**
     * Same key set as getMetricIdByModelIdAndTargetId, but it returns summaries instead of ids.
     */
    List<MetricSummary> getMetricSummary(long accountId, String modelId, String targetName);

    /**
     * Takes no account or model, so every caller gets the same list.
     */
    List<Algorithm> getAlgorithm();

    /**
     * 根据指标id值获取对应信息
     *
     * @param ids id值
     */
    List<MetricMetadata> getMetricInfoById(long accountId, List<Long> ids);

    /**
     * 获取对应应用图形
     *
     * @param accountId
     */
    GraphResultInfo getGraphByType(long accountId, GraphQueryVo dto);

    /**
     * 获取指标与健康度曲线
     *
     * @param accountId
     */
    GraphResultInfo getMetricTrend(long accountId, GraphQueryVo dto);

    /**
     * 获取指标 维度下曲线
     *
     * @param accountId
     */
    GraphResultInfo getDimensionMetricGraph(long accountId, GraphQueryVo dto);

    /**
     * 判断应用范围
     *
     * @param metadataList
     * @param rule
     * @return
     */
    int judgeScope(List<MetricMetadata> metadataList, MonitorRule rule);

    /**
     * 判断应用目标
     *
     * @param metadataList
     * @param rule
     * @return
     */
    List<String> judgeTargetName(List<MetricMetadata> metadataList, MonitorRule rule);

    /**
     * 获取指标多时段监控数据
     *
     * @param metricIdList
     * @param startTime
     * @param endTime
     * @param accountId
     * @return
     */
    Map<Long, Boolean> getNoDataTimeList(List<Long> metricIdList, long startTime, long endTime, long accountId);

    /**
     * 获取CMDB实例
     *
     * @param modelId  模型id
     * @return List<String> 目标名称集合
     */
    List<String> getModelCiTargetNameList(String modelId);


    /**
     * 按目标统计指标数量
     * @param accountId
     * @param modelId
     * @return
     */
    List<MetricCountVo> countMetadataGroupByTarget(long accountId, String modelId);

    /**
     * 更新通用缓存
     * @param accountId
     * @return
     */
    AtomicInteger updateRedis(long accountId);

    /**
     * 判断复合指标的应用范围
     * @param metadata
     * @param metadataList
     */
    void judgeCompoundMetricScope(MetricMetadata metadata, List<Metadata> metadataList);


    /**
     * 获取指标 维度列表
     *
     * @param accountId
     * @param query
     * @return
     */
    Map<String, List<DimensionInfo>> getDimensionValuesList(long accountId, GraphQueryVo query);


}
