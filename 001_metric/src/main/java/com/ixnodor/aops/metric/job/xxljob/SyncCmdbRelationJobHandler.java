/*
 * Runs as a scheduled job that re-reads the related objects of every relation-scope strategy set
 * to auto-sync and, when a strategy's set of target ids has changed, rewrites its stored targets.
 * `execute` walks the strategies, compares old and new target lists with `isEquals`, and collects
 * only the changed ones. It then replaces their target rows and resends algorithm tasks for
 * algorithm-type rules. Last, it adjusts target health records by run status and refreshes the
 * active rule cache. Any exception at any step is logged, and the job reports FAIL.
 */
package com.ixnodor.aops.metric.job.xxljob;

import com.ixnodor.aops.metric.constant.StatusEnum;
import com.ixnodor.aops.metric.entity.Metadata;
import com.ixnodor.aops.metric.entity.MonitorRuleEntity;
import com.ixnodor.aops.metric.entity.MonitorStrategyTargetEntity;
import com.ixnodor.aops.metric.entity.MonitorTargetHealthStatus;
import com.ixnodor.aops.metric.enums.AutoSyncEnum;
import com.ixnodor.aops.metric.enums.InvokeAlgorithmMethodEnum;
import com.ixnodor.aops.metric.enums.ScopeEnum;
import com.ixnodor.aops.metric.enums.monitorrule.MonitorRuleTypeEnum;
import com.ixnodor.aops.metric.enums.monitorrule.StrategyScopeEnum;
import com.ixnodor.aops.metric.mapper.mysql.HealthMapper;
import com.ixnodor.aops.metric.mapper.mysql.MonitorRuleMapper;
import com.ixnodor.aops.metric.mapper.mysql.MonitorStrategyTargetMapper;
import com.ixnodor.aops.metric.model.RelationTarget;
import com.ixnodor.aops.metric.model.Target;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleInfo;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategy;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategyTarget;
import com.ixnodor.aops.metric.service.AlgorithmTaskService;
import com.ixnodor.aops.metric.service.HealthService;
import com.ixnodor.aops.metric.service.MonitorRuleService;
import com.ixnodor.aops.metric.service.MonitorStrategyService;
import com.ixnodor.aops.metric.service.ResourceService;
import com.ixnodor.aops.metric.util.CaffeineRedisCache;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.biz.model.TriggerParam;
import com.xxl.job.core.handler.IJobHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import tk.mybatis.mapper.entity.Example;

/**
 * @descri:自动同步关系对象
 */
@Component
public class SyncCmdbRelationJobHandler extends IJobHandler {

    /**
     * Used for the info log of synced strategies and for the error log when the job fails.
     */
    private static final Logger log = LoggerFactory.getLogger(SyncCmdbRelationJobHandler.class);

    @Autowired
    private MonitorStrategyService monitorStrategyService;

    /**
     * Used to delete and bulk-insert the stored target rows of changed strategies.
     */
    @Autowired
    private MonitorStrategyTargetMapper monitorStrategyTargetMapper;

    @Autowired
    private MonitorRuleService monitorRuleService;

    /**
     * Used to load every rule that belongs to the auto-sync strategies.
     */
    @Autowired
    private MonitorRuleMapper monitorRuleMapper;

    @Autowired
    private ResourceService resourceService;

    @Autowired
    private AlgorithmTaskService algorithmTaskService;

    /**
     * Two-level cache; only its rule entry is cleared, at the end of a successful run.
     */
    @Autowired
    private CaffeineRedisCache caffeineRedisCache;

    @Autowired
    private HealthService healthService;

    /**
     * Used to delete health records of running strategies, given a map from model id to target
     * names.
     */
    @Autowired
    private HealthMapper healthMapper;


    @Override
    public ReturnT<String> execute(TriggerParam triggerParam) throws Exception {
        // Every step runs inside this try, so a failure midway leaves the steps before it in place
        // and returns FAIL.
        try {

            // 1.获取所有关联策略
            List<MonitorStrategy> monitorStrategyByScopeAndRelation = monitorStrategyService.getMonitorStrategyByScopeAndRelation(StrategyScopeEnum.RELATION.getValue());
            // Holds only strategies whose target ids changed; steps 6.1 to 6.3 work from this list
            // alone.
            List<MonitorStrategy> newMonitorStrategyByScopeAndRelation = new ArrayList<>();
            // Maps a changed strategy's id to its target list from before this run; its keys
            // choose which target rows get deleted.
            Map<Long, List<MonitorStrategyTarget>> monitorStrategyByScopeAndRelationTargetMap = new HashMap<>();
            // Maps every auto-sync strategy id, changed or not, to its strategy; it drives the
            // rule query and the cache refresh.
            Map<Long, MonitorStrategy> monitorStrategyMap = new HashMap<>();
            // Collects the new target rows of all changed strategies, for one bulk insert.
            List<MonitorStrategyTargetEntity> monitorStrategyTargetEntityList = new ArrayList<>();
            for (MonitorStrategy monitorStrategy : monitorStrategyByScopeAndRelation) {
                List<MonitorStrategyTarget> oldTargetList = monitorStrategy.getTargetList();
                // Skips the strategy when it has no relation config, no auto-sync value, or an
                // auto-sync value other than the enum's auto-sync value.
                if (monitorStrategy.getRelationConfigObject() == null
                        || monitorStrategy.getRelationConfigObject().getAutoSync() == null
                        || monitorStrategy.getRelationConfigObject().getAutoSync() != AutoSyncEnum.AUTO_SYNC.getValue()) {
                    // 未自动同步策略不需要处理
                    continue;
                }
                // The strategy is recorded before the change check, so its rules are still
                // reloaded and cached even when its targets turn out unchanged.
                monitorStrategyMap.put(monitorStrategy.getId(), monitorStrategy);
                // 2、cmdb获取策略最新监控对象
                List<String> targetIdList = monitorStrategy.getRelationConfigObject().getRelationTarget().parallelStream().map(RelationTarget::getRelationTargetId).collect(Collectors.toList());
                // Fetches the current objects for the strategy's account and model, limited to the
                // related ids.
                List<Target> targetList = resourceService.getTargets(monitorStrategy.getAccountId(), monitorStrategy.getModelId(), null, null, null, targetIdList).getList();
                List<MonitorStrategyTarget> monitorStrategyTargetList = new ArrayList<>();
                List<MonitorStrategyTargetEntity> monitorStrategyTargetEntities = new ArrayList<>();
                // Each target yields two copies: a row entity tagged with the strategy id for the
                // database, and a model object for comparison and health records.
                for (Target target : targetList) {
                    MonitorStrategyTargetEntity monitorStrategyTargetEntity = new MonitorStrategyTargetEntity();
                    BeanUtils.copyProperties(target, monitorStrategyTargetEntity);
                    monitorStrategyTargetEntity.setStrategyId(monitorStrategy.getId());
                    monitorStrategyTargetEntities.add(monitorStrategyTargetEntity);

                    MonitorStrategyTarget monitorStrategyTarget = new MonitorStrategyTarget();
                    BeanUtils.copyProperties(target, monitorStrategyTarget);
                    monitorStrategyTargetEntity.setStrategyId(monitorStrategy.getId());
                    // The row entity's ciId is set from the target's targetId.
                    monitorStrategyTargetEntity.setCiId(target.getTargetId());
                    monitorStrategyTargetList.add(monitorStrategyTarget);
                }
                // Swaps the fresh list onto the strategy; the old list survives only in
                // `oldTargetList`, for the later diff of target names.
                monitorStrategy.setTargetList(monitorStrategyTargetList);
                // Compares by sorted target id only, so the same ids in a different order count as
                // unchanged, and nothing for this strategy is written.
                if (isEquals(oldTargetList, monitorStrategy.getTargetList())) {
                    // 监控对象无变化，不需要处理
                    continue;
                }

                monitorStrategyTargetEntityList.addAll(monitorStrategyTargetEntities);
                newMonitorStrategyByScopeAndRelation.add(monitorStrategy);
                // Stores the pre-sync list, which may be null or empty, under the strategy id.
                monitorStrategyByScopeAndRelationTargetMap.put(monitorStrategy.getId(), oldTargetList);
            }

            // When no strategy changed, the job ends here and skips every write and the cache
            // refresh.
            if (CollectionUtils.isEmpty(newMonitorStrategyByScopeAndRelation)) {
                return ReturnT.SUCCESS;
            }

            // 3.删除原有对象
            Example example = new Example(MonitorStrategyTargetEntity.class);
            Example.Criteria criteria = example.createCriteria();
            // Deletes all stored targets of changed strategies before inserting their new rows, so
            // each changed strategy ends up with exactly the freshly fetched set.
            criteria.andIn("strategyId", monitorStrategyByScopeAndRelationTargetMap.keySet());
            monitorStrategyTargetMapper.deleteByExample(example);
            monitorStrategyTargetMapper.insertList(monitorStrategyTargetEntityList);

            // 4.查询监控规则
            Example example2 = new Example(MonitorRuleEntity.class);
            Example.Criteria criteria2 = example2.createCriteria();
            // Covers all auto-sync strategies, not only the changed ones.
            criteria2.andIn("monitorStrategyId", monitorStrategyMap.keySet());
            List<MonitorRuleEntity> monitorRuleEntities = monitorRuleMapper.selectByExample(example2);

            // Groups rules by strategy id; a rule with a null strategy id makes `groupingBy`
            // throw.
            Map<Long, List<MonitorRuleEntity>> monitorRuleEntityMap = monitorRuleEntities.parallelStream().collect(Collectors.groupingBy(MonitorRuleEntity::getMonitorStrategyId));
            for (Map.Entry<Long, List<MonitorRuleEntity>> longListEntry : monitorRuleEntityMap.entrySet()) {
                // 5.发送监控规则算法任务
                MonitorStrategy originStrategyById = monitorStrategyMap.get(longListEntry.getKey());
                // 获取指标元数据
                Map<Long, Metadata> metadataMap = monitorStrategyService.getMetadataListByRules(longListEntry.getValue(), originStrategyById.getAccountId());
                for (MonitorRuleEntity monitorRuleEntity : longListEntry.getValue()) {
                    // Only algorithm-type rules are acted on; other rule types pass through
                    // untouched.
                    if (MonitorRuleTypeEnum.ALGORITHM.getType() == monitorRuleEntity.getRuleType()) {
                        // Switches the shared strategy object to target scope before it is passed
                        // to the task service; the change stays on that object for its other rules
                        // too.
                        originStrategyById.setStrategyScope(StrategyScopeEnum.TARGET.getValue());
                        // 若监控中，则直接发送任务
                        if (originStrategyById.needAlgorithmRunning()) {
                            // A running strategy sends a SAVE_UPDATE task for every algorithm
                            // rule.
                            algorithmTaskService.addAlgorithmTaskService(
                                    originStrategyById.getAccountId(), originStrategyById.getCreationUserId(),
                                    monitorRuleEntity, originStrategyById,
                                    metadataMap.get(monitorRuleEntity.getId()),
                                    InvokeAlgorithmMethodEnum.SAVE_UPDATE
                            );
                        } else {
                            // 监控规则若为旧算法，则仍构造任务
                            // 若为新算法，则无需处理
                            if (monitorRuleEntity.isOldAlgorithm()) {
                                // A strategy that is not running sends the same task only for
                                // rules flagged as old algorithm.
                                algorithmTaskService.addAlgorithmTaskService(
                                        originStrategyById.getAccountId(), originStrategyById.getCreationUserId(),
                                        monitorRuleEntity, originStrategyById,
                                        metadataMap.get(monitorRuleEntity.getId()),
                                        InvokeAlgorithmMethodEnum.SAVE_UPDATE
                                );
                            } else {
                                // Logged once for each skipped rule.
                                log.info("The new algorithm does not send tasks when it is not started");
                            }
                        }
                    }
                }
            }

            // 6.更新监控状态缓存作用域、缓存

            // 6.1需要停用
            Map<Integer, List<MonitorStrategy>> monitorStrategyByHealthRunStatus = newMonitorStrategyByScopeAndRelation.stream().collect(Collectors.groupingBy(MonitorStrategy::getHealthRunStatus));
            // Splits changed strategies by health run status; a null status makes `groupingBy`
            // throw.
            List<MonitorStrategy> inactiveMonitorStrategies = monitorStrategyByHealthRunStatus.get(StatusEnum.inactive.getValue());
            if (!CollectionUtils.isEmpty(inactiveMonitorStrategies)) {
                // Passes the model ids of the inactive changed strategies, with the flag false.
                healthService.deleteByModel(inactiveMonitorStrategies.stream().map(MonitorStrategy::getModelId).collect(Collectors.toList()), false);
            }
            // 6.2需要添加
            List<MonitorTargetHealthStatus> healthStatuses = new ArrayList<>();
            // Adds one inactive, target-scope health record for each new target of every changed
            // strategy, whatever its run status.
            for (MonitorStrategy monitorStrategy : newMonitorStrategyByScopeAndRelation) {
                List<MonitorStrategyTarget> targetList = monitorStrategy.getTargetList();
                if (CollectionUtils.isEmpty(targetList)) {
                    continue;
                }
                targetList.forEach(target -> {
                    MonitorTargetHealthStatus healthStatus = new MonitorTargetHealthStatus();
                    healthStatus.setTargetName(target.getTargetName());
                    healthStatus.setCiId(target.getTargetId());
                    healthStatus.setModelId(monitorStrategy.getModelId());
                    healthStatus.setScope(ScopeEnum.TARGET.getValue());
                    healthStatus.setStatus(StatusEnum.inactive.getValue());
                    healthStatuses.add(healthStatus);
                });
            }
            // Done in one call after the loop, so records of all strategies are inserted together.
            healthService.insertList(healthStatuses);

            // 6.3对象在添加中 并且 发生了对象的变更，需要删除多余的
            List<MonitorStrategy> activeMonitorStrategies = monitorStrategyByHealthRunStatus.get(StatusEnum.active.getValue());
            Map<String, List<String>> activeMonitorStrategyMap = new HashMap<>();
            if (!CollectionUtils.isEmpty(activeMonitorStrategies)) {
                // 计算原始对象和现在对象中未删除的对象名称
                for (MonitorStrategy activeMonitorStrategy : activeMonitorStrategies) {
                    // Skipped when the old or the new list is empty, because then no name can be
                    // kept.
                    if (CollectionUtils.isEmpty(monitorStrategyByScopeAndRelationTargetMap.get(activeMonitorStrategy.getId())) ||
                            CollectionUtils.isEmpty(activeMonitorStrategy.getTargetList())) {
                        continue;
                    }
                    List<String> originTargetNames = monitorStrategyByScopeAndRelationTargetMap.get(activeMonitorStrategy.getId())
                            .stream().map(MonitorStrategyTarget::getTargetName).collect(Collectors.toList());
                    // Keeps new names that also appear in the old list; old [a,b,c] and new
                    // [b,c,d] give [b,c].
                    List<String> notDelTargetNames = activeMonitorStrategy.getTargetList().stream()
                            .map(MonitorStrategyTarget::getTargetName)
                            .filter(originTargetNames::contains)
                            .collect(Collectors.toList());
                    // Keyed by model id, so a later active strategy with the same model replaces
                    // an earlier one's names.
                    activeMonitorStrategyMap.put(activeMonitorStrategy.getModelId(), notDelTargetNames);
                }
                // Called only when at least one changed strategy is active, even if every one was
                // skipped and the map is empty.
                healthMapper.deleteHealthStatusMap(activeMonitorStrategyMap);
            }


            // 6.4更新整个监控列表缓存
            List<MonitorRuleInfo> alertStreamMonitorRuleList = monitorRuleService.getActiveMonitorRuleList(new ArrayList<>(monitorStrategyMap.keySet()));
            // Loads active rules for all auto-sync strategy ids and writes them to the active rule
            // cache list.
            monitorRuleService.updateActiveMonitorRuleCacheList(alertStreamMonitorRuleList);
            // 6.5清除监控规则缓存
            caffeineRedisCache.invalidate("m_rule");

            // Logs the map of every auto-sync strategy, including unchanged ones.
            log.info("自动同步监控策略关联关系对象，monitorStrategy={}", monitorStrategyMap);
        } catch (Exception e) {
            log.error("SyncCmdbRelationJobHandler execute fail, error is", e);
            // The exception is logged with its stack trace and the scheduler receives FAIL rather
            // than the exception.
            return ReturnT.FAIL;
        }
        return ReturnT.SUCCESS;
    }

    /**
     * Null and empty lists are treated alike, so two empty lists match and an empty list never
     * matches a non-empty one.
     */
    private boolean isEquals(List<MonitorStrategyTarget> targetList, List<MonitorStrategyTarget> targetList1) {
        if (CollectionUtils.isEmpty(targetList) && CollectionUtils.isEmpty(targetList1)) {
            return true;
        }
        if (CollectionUtils.isEmpty(targetList) || CollectionUtils.isEmpty(targetList1)) {
            return false;
        }
        // Unequal sizes differ without sorting.
        if (targetList.size() != targetList1.size()) {
            return false;
        }
        // Sorting both id lists makes the check order-free; [x,y] and [y,x] both become [x,y] and
        // match.
        List<String> collect = targetList.stream().map(MonitorStrategyTarget::getTargetId).sorted().collect(Collectors.toList());
        List<String> collect1 = targetList1.stream().map(MonitorStrategyTarget::getTargetId).sorted().collect(Collectors.toList());
        // Checks position by position, so duplicate counts matter: [a,a,b] against [a,b,b] fails
        // at the second position.
        for (int i = 0; i < collect.size(); i++) {
            if (!collect.get(i).equals(collect1.get(i))) {
                return false;
            }
        }
        return true;
    }
}
