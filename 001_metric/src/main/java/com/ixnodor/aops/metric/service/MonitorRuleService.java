package com.ixnodor.aops.metric.service;

import com.ixnodor.aops.metric.entity.Metadata;
import com.ixnodor.aops.metric.model.MonitorMetricRule;
import com.ixnodor.aops.metric.model.SceneRuleStatus;
import com.ixnodor.aops.metric.model.Target;
import com.ixnodor.aops.metric.model.TargetQuery;
import com.ixnodor.aops.metric.model.monitorrule.MetricSummaryView;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRule;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleInfo;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleQuery;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleView;
import com.ixnodor.aops.metric.model.monitorrule.MonitorSceneRule;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategy;
import com.github.pagehelper.PageInfo;

import java.util.List;

/**
 * Service - MonitorRule.
 */
public interface MonitorRuleService {

    /**
     * 规则列表
     *
     * @param accountId  租户ID
     * @param keyword    查询关键词
     * @param pageNum    当前页
     * @param pageSize   当前页显示数量
     * @param userId
     */
    PageInfo<MonitorRuleView> listMonitorRuleOfPage(long accountId, String keyword, Integer pageNum,
                                                    Integer pageSize, long userId);

    /**
     * 新增
     *
     * @param accountId
     * @param userId
     * @param dto
     */
    MonitorRule insertMonitorRule(long accountId, long userId, MonitorRule dto);

    /**
     * 更新
     *
     * @param accountId
     * @param userId
     * @param dto
     */
    MonitorRule updateMonitorRule(long accountId, long userId, MonitorRule dto);

    /**
     * 删除
     *
     * @param accountId
     * @param userId
     * @param id
     */
    long deleteMonitorRule(long accountId, long userId, Long id);

    /**
     * 获取实例
     *
     * @param accountId
     * @param id
     */
    MonitorRule getMonitorRuleById(long accountId, Long id);

    /**
     * 获取实例
     *
     * @param accountId
     * @param metricid
     */
    MonitorRule getMonitorRuleByMetricId(long accountId, long metricid);

    /**
     * 获取指标列表
     *
     * @param pageNum  当前页
     * @param pageSize 每页大小
     * @param modelId  模型名称
     * @param metricId 指标id
     * @param targetName  目标id
     */
    PageInfo<MetricSummaryView> getMetricList(long accountId,Integer pageNum, Integer pageSize, String modelId, String targetName,Long metricId);

    /**
     * Takes no account id, so it is not scoped per account like the other queries here.
     */
    List<MonitorMetricRule> getMonitorMetricAlgorithmRuleList();

    /**
     * 获取CMDB实例
     *
     * @param accountId  租户id
     * @param targetQuery
     * @return PageInfo<Target> 分页后的目标集合
     */
    PageInfo<Target> getTargets(long accountId, TargetQuery targetQuery);

    /**
     * 获取实例
     * 批量获取redis中启动了告警规则的数据
     *
     * @param dataRuleId 要判断的数据规则ID
     */
    List<MonitorRuleInfo> getActiveMonitorRuleList(Long dataRuleId);

    /**
     * 获取多个实例
     * 批量获取redis中启动了告警规则的数据
     *
     * @param ruleIds
     */
    List<MonitorRuleInfo> getActiveMonitorRuleList(List<Long> ruleIds);

    /**
     * 更新启动实例缓存
     *
     * @param id 实例id
     */
    void updateActiveMonitorRuleCache(Long id);

    /**
     * 更新启动多个实例列表
     * 将启动的告警规则 数据存入缓存中
     *
     * @param ruleList 实例列表
     */
    void updateActiveMonitorRuleCacheList(List<MonitorRuleInfo> ruleList);

    /**
     * 更新规则缓存信息
     * 将 monitorRule ， monitorTargetHealth ，metadata ,  monitorStrategy 更新到缓存中
     *
     * @param accountId
     * @param userId
     * @param rule
     * @param strategy
     * @param metadata
     */
    void updateMonitorRuleCache(long accountId, long userId,
                                MonitorRule rule, MonitorStrategy strategy, Metadata metadata);

    /**
     * 获取关联场景的指标
     *
     * @param accountId
     * @param userId    用户ID
     * @param sceneId
     */
    MonitorSceneRule getSceneMetricMedata(long accountId, long userId, Long sceneId);

    /**
     * 场景插入规则
     *
     * @param accountId
     * @param userId    用户ID
     * @param sceneRule
     */
    MonitorRule insertSceneMonitorRule(long accountId, long userId, MonitorSceneRule sceneRule);

    /**
     * 场景的单维度更新规则
     *
     * @param accountId
     * @param userId    用户ID
     * @param sceneRule
     */
    MonitorRule updateSceneMonitorRule(long accountId, long userId, MonitorSceneRule sceneRule);

    /**
     * 场景的告警规则启停
     *
     * @param accountId
     * @param userId    用户ID
     * @param sceneRule
     */
    boolean updateSceneMonitorRuleStatus(long accountId, long userId, SceneRuleStatus sceneRule);

    /**
     * accountId is a boxed Long here, unlike the primitive long used by the other methods.
     */
    List<MonitorRuleInfo> getMonitorRuleByTargetNameAndModelId(Long accountId,String modelId,String targetId);

    /**
     * 联动下发服务端插入规则
     *
     * @param accountId
     * @param userId
     * @param monitorRule      监控规则实体
     * @return MonitorRule 联动规则
     */
    MonitorRule insertJointMonitorRule(long accountId, long userId,  MonitorRule monitorRule);

    /**
     * 联动下发服务端更新规则
     *
     * @param accountId
     * @param userId
     * @param monitorRule      监控规则实体
     * @return MonitorRule 联动规则
     */
    MonitorRule updateJointMonitorRule(long accountId, long userId,  MonitorRule monitorRule);

    /**
     * 服务端联动下发
     *
     * @param monitorRuleId
     * @param metricId 指标id
     */
    boolean checkRuleOfJoint(long accountId, long userId , Long monitorRuleId, Long metricId);

    /**
     * 服务端下发
     *
     * @param accountId
     * @param userId    用户ID
     * @param query
     */
    boolean updateMonitorRuleMessageSend(long accountId, long userId, MonitorRuleQuery query);

}
