package com.ixnodor.aops.monitor.service;

import com.ixnodor.aops.monitor.entity.MonitorStrategyEntity;
import com.ixnodor.aops.monitor.entity.MonitorStrategyTargetEntity;

import java.util.List;
import java.util.Map;

/**
 * getMonitorStrategyByTarget takes a boxed Long accountId, so null can be passed there, unlike the
 * primitive in the other methods. getStrategyTargetById takes no account id at all.
 */
public interface MonitorStrategyService {

    /**
     * 获取某个对象的策略到MAP中
     *
     * @param accountId
     * @param targetId
     * @return
     */
    Map<String, List<MonitorStrategyEntity>> getMonitorStrategyByTargetId(long accountId, String targetId, List<String> cmdbIdList);

    /**
     * 根据模型的模型ID获取策略-针对模型级别
     *
     * @param accountId
     * @param ciModelId
     * @return
     */
    List<MonitorStrategyEntity> getModelScopeStrategyTargetByModel(long accountId, String ciModelId);

    /**
     * 根据策略ID获取策略
     *
     * @param accountId
     * @param ruleIdList
     * @return
     */
    List<MonitorStrategyEntity> getStrategyByStrategyIds(long accountId, List<Long> ruleIdList);

    /**
     * 根据CIID获取策略
     *
     * @param ciId
     * @return
     */
    List<MonitorStrategyTargetEntity> getStrategyTargetById(String ciId);

    /**
     * 根据target的ID获取策略数据
     *
     * @param accountId
     * @param targetAccountId
     * @return
     */
    List<MonitorStrategyEntity> getMonitorStrategyByTarget(Long accountId, String targetAccountId);
}
