package com.ixnodor.aops.metric.service;

import com.ixnodor.aops.metric.entity.MonitorTargetHealthStatus;
import com.ixnodor.aops.metric.model.HealthVo;
import com.ixnodor.aops.metric.model.health.HealthStatus;
import com.ixnodor.aops.metric.model.metadata.HealthMetricVo;

import java.util.List;
import java.util.Map;

public interface HealthService {
    /**
     * 获取健康度
     *
     * @param accountId 租户id
     * @param modelId 模型id
     * @param id 目标id
     * @return HealthVo 健康度数据
     */
    HealthVo getHealthScore(long accountId, String modelId, String id);

    /**
     * 插入一条监控目标,指标对应健康度记录
     * @param monitorTargetHealthStatus 健康度状态表实体
     */
    void insertHealth(MonitorTargetHealthStatus monitorTargetHealthStatus);

    /**
     * Batch counterpart of insertHealth.
     */
    void insertList(List<MonitorTargetHealthStatus> healthstatusList);


    /**
     * 根据指定模型删除该模型下的监控目标,指标对应健康度记录
     * @param modelId 模型id
     * @param deleteNoTarget 是否删除原为空的
     */
    void deleteByModel(String modelId, boolean deleteNoTarget);

    /**
     * 根据指定模型删除该模型下的监控目标,指标对应健康度记录
     * @param modelIds 模型id
     * @param deleteNoTarget 是否删除原为空的
     */
    void deleteByModel(List<String> modelIds, boolean deleteNoTarget);

    /**
     * 修改健康度状态:变为非活跃状态
     * @param healthStatus 健康度状态表实体
     * @param userId 用户id
     */
    MonitorTargetHealthStatus modifyHealthStatus(MonitorTargetHealthStatus healthStatus, long userId);

    /**
     * 查询监控目标实例列表下的所有指标元数据列表
     * @param accountId 租户id
     * @param modelId 模型id
     * @param targetId 监控目标id
     * @return List<HealthMetricVo>
     */
    List<HealthMetricVo> metadataList(long accountId, String modelId, String targetId);

    /**
     * Lookup for a single model.
     */
    HealthStatus getModelInactiveHealth(String modelId);

    /**
     * Takes no arguments, so it is not scoped by model or account. This is the map counterpart of
     * getModelInactiveHealth.
     */
    Map<String, HealthStatus> getModelInactiveHealthMap();


    /**
     * 获取一条监控目标,指标对应健康度记录
     * @param accountId 租户id
     * @param targetId 目标id
     * @param metricId 指标id
     * @param modelId 模型id
     * @return MonitorTargetHealthStatus
     */
    MonitorTargetHealthStatus getHealthStatus(long accountId, String targetId, String metricId, String modelId);

    /**
     * 根据模型id和目标id列表删除不在目标id列表里列表的数据
     *
     * @param modelId 模型ID
     * @param targetIdList 目标id列表
     */
    void deleteHealthStatusByModelNotInTargets(String modelId, List<String> targetIdList);
}
