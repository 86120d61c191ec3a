/*
 * MyBatis mapper for monitor rules. Rules are read by strategy, by id, by metric and by target,
 * either through paged or active listings or as single rows. Deletes and status changes can be
 * applied per rule or for every rule of the given strategies, and MonitorRuleEntity objects serve
 * both as rows and as parameter holders.
 */
package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.MonitorRuleEntity;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;
import com.ixnodor.aops.metric.model.MonitorMetricRule;
import com.ixnodor.aops.metric.model.MonitorRuleParam;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRule;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleInfo;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleListParam;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleView;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 *
 * mapper
 * <br>
 */
public interface MonitorRuleMapper extends BaseMapper<MonitorRuleEntity> {
    /**
     * 根据监控策略id查询检视规则列表
     *
     * @param accountId
     * @param strategyId 监控策略Id
     * @return
     */
    List<MonitorRule> getMonitorRuleListByStrategyId(@Param("accountId") Long accountId, @Param("strategyId") Long strategyId);

    /**
     * 根据监控策略id查询检视规则类型列表
     *
     * @param accountId
     * @param strategyId 监控策略Id
     * @return
     */
    List<MonitorRule> getMonitorRuleTypeListByStrategyId(@Param("accountId") Long accountId, @Param("strategyId") Long strategyId);

    /**
     * The list parameter object is unannotated, so its properties are read by their own names.
     */
    List<MonitorRuleView> listMonitorRuleOfPage(MonitorRuleListParam listParam);

    /**
     * Returns the affected-row count as a long.
     */
    long updateMonitorRule(MonitorRuleEntity monitorRule);

    /**
     * Same entity-as-parameter binding as the update.
     */
    long deleteMonitorRule(MonitorRuleEntity monitorRule);

    /**
     * Count query whose filters are the fields set on the passed entity.
     */
    long getMonitorRuleCount(MonitorRuleEntity monitorRule);

    /**
     * 根据检视规则id查询id对象
     *
     * @param id
     * @return
     */
    MonitorRule getMonitorRuleById(@Param("id") Long id, @Param("accountId") Long accountId);

    /**
     * Single-row read through the entity's fields; MyBatis throws if several rows match.
     */
    MonitorRule getMonitorRuleByIdContainDelete(MonitorRuleEntity monitorRule);

    /**
     * 根据指标ID获取监控规则
     *
     * @param monitorRule
     * @return
     *
     */
    MonitorRule getMonitorRuleByMetricId(MonitorRuleEntity monitorRule);

    /**
     * Takes no arguments, so the result spans every row the statement selects.
     */
    List<String> listAllGranularity();

    /**
     * MonitorRuleParam is the single unannotated parameter, so its properties bind by name.
     */
    List<MonitorRule> listMonitorRule(MonitorRuleParam monitorRuleParam);

    /**
     * ruleType is boxed, so null can be passed.
     */
    List<MonitorMetricRule> getMonitorMetricRuleList(@Param("ruleType") Integer ruleType);

    /**
     * Each map key acts as a named parameter for the statement; a missing key reads as null.
     */
    List<MonitorRuleInfo> getActiveMonitorRuleList(Map<String, Object> map);

    /**
     * All three values are boxed and bound by name; nothing is returned.
     */
    void updateNotifyInfo(@Param("notifyStatus") Integer notifyStatus, @Param("notifyId") Long notifyId, @Param("id") Long id);

    /**
     * 根据监控策略删除检视规则
     *
     * @param monitorStrategyIds 监控策略ids
     * @return
     */
    long deleteMonitorRuleList(@Param("accountId") Long accountId, @Param("modifiedUserId") Long modifiedUserId,
        @Param("modifiedTime") Date modifiedTime, @Param("isDeleted") Integer isDeleted, @Param("monitorStrategyIds") List<Long> monitorStrategyIds);
    /**
     * 根据实例名和模型id查询检查规则
     * @param accountId
     * @param modelId
     * @param targetName
     * @param isDeleted 删除标记
     * @return
     */
    List<MonitorRuleInfo> getMonitorRuleByTargetNameAndModelId(@Param("accountId") Long accountId, @Param("modelId") String modelId, @Param("targetName") String targetName, @Param("isDeleted") Integer isDeleted);

    /**
     * Single-row form of the target lookup, keyed by metric id instead of model id; MyBatis throws
     * if more than one row matches.
     */
    MonitorRuleInfo getMonitorRuleByTargetNameAndMetricId(@Param("accountId") Long accountId, @Param("metricId") Long metricId, @Param("targetName") String targetName, @Param("isDeleted") Integer isDeleted);

    /**
     * 关联策略更新运行状态
     *
     * @param runStatus
     * @param monitorStrategyId
     */
    void updateMonitorRuleByStrategyId(@Param("runStatus") Integer runStatus, @Param("healthRunStatus") Integer healthRunStatus,
        @Param("monitorStrategyId") Long monitorStrategyId);

}
