package com.ixnodor.aops.metric.service;

import com.ixnodor.aops.metric.entity.Metadata;
import com.ixnodor.aops.metric.entity.MonitorRuleEntity;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategy;
import com.github.pagehelper.PageInfo;

import java.util.List;
import java.util.Map;

/**
 * Service - MonitorStrategy.
 */
public interface MonitorStrategyService {

    /**
     * 策略列表
     *
     * @param accountId 租户id
     * @param pageNum   当前页
     * @param pageSize  每页大小
     * @param userId    用户id
     * @param modelId   模型id
     * @return PageInfo<MonitorStrategy> 模型list
     */
    PageInfo<MonitorStrategy> listMonitorStrategyOfPage(long accountId, long userId, String keyword,
        Integer pageNum, Integer pageSize, String modelId);

    /**
     * 新增
     *
     * @param accountId
     * @param userId
     * @param dto
     * @return MonitorStrategy 监控策略实体对象
     */
    MonitorStrategy insertMonitorStrategy(long accountId, long userId, MonitorStrategy dto);

    /**
     * 更新
     *
     * @param accountId
     * @param userId
     * @param dto
     * @return MonitorStrategy 监控策略实体对象
     */
    MonitorStrategy updateMonitorStrategy(long accountId, long userId, MonitorStrategy dto);

    /**
     * 启停
     *
     * @param accountId
     * @param userId
     * @param dto
     * @return MonitorStrategy 监控策略实体对象
     */
    MonitorStrategy updateMonitorStrategyStatus(long accountId, long userId, MonitorStrategy dto);


    /**
     * 根据规则信息，获取指标信息
     *
     * @param ruleList
     * @param accountId
     * @return
     */
    Map<Long, Metadata> getMetadataListByRules(List<MonitorRuleEntity> ruleList, long accountId);

    /**
     * 删除
     *
     * @param accountId
     * @param userId
     * @param id
     * @return 监控策略id
     */
    long deleteMonitorStrategy(long accountId, long userId, Long id);

    /**
     * 批量删除
     *
     * @param accountId
     * @param userId
     * @param ids
     * @return 是否删除成功标识
     */
    boolean deleteMonitorStrategyList(long accountId, long userId, List<Long> ids);

    /**
     * 获取行动策略实体
     *
     * @param accountId
     * @param id        行动策略id
     * @return 行动策略
     */
    MonitorStrategy getMonitorStrategyById(long accountId, Long id);

    /**
     * 获取策略
     * 根据实例id获取策略列表
     *
     * @param accountId
     * @param targetId  实例id
     */
    List<MonitorStrategy> getMonitorStrategyByTarget(Long accountId, String targetId);


    /**
     * day is a boxed Integer and the only filter. The result is not scoped by account.
     */
    List<MonitorStrategy> getMonitorStrategyByScopeAndRelation(Integer day);

    /**
     * Returns strategies grouped under String keys. accountId is a boxed Long here.
     */
    Map<String, List<MonitorStrategy>> getStringMonitorStrategyMap(Long accountId, String modelId);
}
