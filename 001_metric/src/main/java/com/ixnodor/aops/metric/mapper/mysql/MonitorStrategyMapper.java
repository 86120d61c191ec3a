/*
 * MyBatis mapper for monitor strategies. Strategies are read by model, by target and by id and
 * listed through MonitorStrategyListParam, while changes go through single-entity update, status
 * and delete calls or through batch update and delete calls.
 */
package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.MonitorStrategyEntity;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategy;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategyListParam;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 *
 * mapper
 * <br>
 */
public interface MonitorStrategyMapper extends BaseMapper<MonitorStrategyEntity> {
    /**
     * 获取模型内部监控策略
     *
     * @param accountId
     * @param modelId
     * @return
     */
    List<MonitorStrategy> getModelScopeStrategy(@Param("accountId") Long accountId, @Param("modelId") String modelId);

    /**
     * 根据模型id，实例名获取监控策略
     *
     * @param modelId
     * @param targetName
     * @return
     */
    List<MonitorStrategy> getMonitorStrategyByModelIdAndTarget(@Param("accountId") Long accountId, @Param("modelId") String modelId,
        @Param("targetName") String targetName);

    /**
     * The list parameter object is unannotated, so its properties bind by their own names.
     */
    List<MonitorStrategy> listMonitorStrategyOfPage(MonitorStrategyListParam listParam);

    /**
     * Same parameter type as the paged list, so a filter built once can drive both.
     */
    List<MonitorStrategy> listTargetMonitorStrategy(MonitorStrategyListParam listParam);

    /**
     * Returns the affected-row count; the entity's fields act as the named parameters.
     */
    long updateMonitorStrategy(MonitorStrategyEntity monitorStrategy);

    /**
     * Separate from updateMonitorStrategy, so a status change can be issued on its own.
     */
    long updateMonitorStrategyStatus(MonitorStrategyEntity monitorStrategy);

    /**
     * Takes the whole entity, so fields set on it become the statement's parameters.
     */
    long deleteMonitorStrategy(MonitorStrategyEntity monitorStrategy);

    /**
     * Caller supplies the isDeleted value and modifier details together with the id list.
     */
    long deleteMonitorStrategyList(@Param("accountId") Long accountId, @Param("modifiedUserId") Long modifiedUserId,
        @Param("modifiedTime") Date modifiedTime, @Param("isDeleted") Integer isDeleted, @Param("ids") List<Long> ids);

    /**
     * Single result filtered by the entity's fields; MyBatis throws on several matching rows.
     */
    MonitorStrategy getMonitorStrategyById(MonitorStrategyEntity monitorStrategy);

    /**
     * Takes only the id, so no account value is passed, unlike getMonitorStrategyById.
     */
    MonitorStrategy getMonitorStrategyInfoById(Long id);

    List<MonitorStrategy> getMonitorStrategyInfoByIdList(List<Long> strategyIds);

    /**
     * Count whose filters come from the fields of the passed entity.
     */
    long getMonitorStrategyCount(MonitorStrategyEntity monitorStrategy);

    /**
     *
     * 查询实例级策略列表
     * @param listParam
     *
     * @return
     */
    List<MonitorStrategy> listTargetMonitorStrategyByScope(MonitorStrategyListParam listParam);

    /**
     * 批量更新监控策略（实例级别）
     * @param monitorStrategies
     * @return
     */
    Integer updateMonitorStrategyList(List<MonitorStrategy> monitorStrategies);

}
