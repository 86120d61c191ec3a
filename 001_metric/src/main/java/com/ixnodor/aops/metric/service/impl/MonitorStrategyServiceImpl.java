/*
 * Manages an account's monitor strategies: paged listing with creator names and targets, insert
 * and update with per-model name and priority checks, turning strategies on and off, single and
 * batch soft deletion, single lookup and grouping by target. Strategy rows go through
 * MonitorStrategyMapper, target rows through MonitorStrategyTargetMapper and health-status rows
 * through HealthService. For algorithm-type rules, tasks are sent through AlgorithmTaskService,
 * with each rule's metric metadata resolved by getMetadataListByRules. Update and status changes
 * finish by refreshing the active rule cache and invalidating the "m_rule" cache key. The write
 * methods run in transactions that roll back on any exception, and most failures are rethrown
 * wrapped in BaseException.
 */
package com.ixnodor.aops.metric.service.impl;

import com.ixnodor.aops.metric.common.BaseException;
import com.ixnodor.aops.metric.constant.DeletedEnum;
import com.ixnodor.aops.metric.constant.StatusEnum;
import com.ixnodor.aops.metric.entity.Metadata;
import com.ixnodor.aops.metric.entity.MonitorRuleEntity;
import com.ixnodor.aops.metric.entity.MonitorStrategyEntity;
import com.ixnodor.aops.metric.entity.MonitorStrategyTargetEntity;
import com.ixnodor.aops.metric.entity.MonitorTargetHealthStatus;
import com.ixnodor.aops.metric.enums.InvokeAlgorithmMethodEnum;
import com.ixnodor.aops.metric.enums.ScopeEnum;
import com.ixnodor.aops.metric.enums.monitorrule.MonitorRuleTypeEnum;
import com.ixnodor.aops.metric.enums.monitorrule.StrategyScopeEnum;
import com.ixnodor.aops.metric.mapper.mysql.MetadataMapper;
import com.ixnodor.aops.metric.mapper.mysql.MonitorRuleMapper;
import com.ixnodor.aops.metric.mapper.mysql.MonitorStrategyMapper;
import com.ixnodor.aops.metric.mapper.mysql.MonitorStrategyTargetMapper;
import com.ixnodor.aops.metric.model.Target;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategy;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategyListParam;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategyTarget;
import com.ixnodor.aops.metric.service.AlgorithmTaskService;
import com.ixnodor.aops.metric.service.HealthService;
import com.ixnodor.aops.metric.service.MonitorRuleService;
import com.ixnodor.aops.metric.service.MonitorStrategyService;
import com.ixnodor.aops.metric.service.ResourceService;
import com.ixnodor.aops.metric.service.UserService;
import com.ixnodor.aops.metric.util.CaffeineRedisCache;
import com.ixnodor.douc.dto.DubboIdsReq;
import com.ixnodor.douc.dto.DubboUser;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import tk.mybatis.mapper.entity.Example;

@Service
public class MonitorStrategyServiceImpl implements MonitorStrategyService {
    private static final Logger log = LoggerFactory.getLogger(MonitorStrategyServiceImpl.class);

    @Autowired
    private MonitorStrategyMapper monitorStrategyMapper;
    @Autowired
    private MonitorStrategyTargetMapper monitorStrategyTargetMapper;
    @Autowired
    private MetadataMapper metadataMapper;
    @Autowired
    private ResourceService resourceService;
    @Autowired
    private MonitorRuleMapper monitorRuleMapper;
    @Autowired
    private UserService userService;
    @Autowired
    private AlgorithmTaskService algorithmTaskService;
    @Autowired
    private MonitorRuleService monitorRuleService;
    @Autowired
    private CaffeineRedisCache caffeineRedisCache;
    @Autowired
    private HealthService healthService;
    /**
     * Model id read from the property cmdb.metricScene, defaulting to METRIC_SCENE. A strategy on
     * this model skips the name and priority check. Status changes on it skip health-status
     * maintenance.
     */
    @Value("${cmdb.metricScene:METRIC_SCENE}")
    private String metricScene;

    /*
     * @Description  分页查询
     */
    @Override
    public PageInfo<MonitorStrategy> listMonitorStrategyOfPage(long accountId, long userId, String modelId, Integer pageNum, Integer pageSize, String name) {
        // PageHelper.startPage applies only to the next query on this thread, so the strategy
        // query at 102 must be the first query after it; the user and target lookups below are
        // then not paged. When either argument is null, the full filtered list comes back, still
        // wrapped in a PageInfo.
        if (pageNum != null && pageSize != null) {
            PageHelper.startPage(pageNum, pageSize);
        }
        MonitorStrategyListParam monitorStrategyListParam = new MonitorStrategyListParam();
        monitorStrategyListParam.setAccountId(accountId);
        // Only non-deleted strategies of the account are listed; the name and model filters stay
        // unset when blank.
        monitorStrategyListParam.setIsDeleted(DeletedEnum.not_delelted.getValue());
        if (StringUtils.isNotBlank(name)) {
            monitorStrategyListParam.setName(name);
        }
        if (StringUtils.isNotBlank(modelId)) {
            monitorStrategyListParam.setModelId(modelId);
        }
        List<MonitorStrategy> strategyList = monitorStrategyMapper.listMonitorStrategyOfPage(monitorStrategyListParam);
        //获取用户map
        if (CollectionUtils.isNotEmpty(strategyList)) {
            // Creator ids are sent to the user service in one batch and may repeat. The users that
            // come back must have distinct ids and non-null names, because Collectors.toMap at 113
            // rejects duplicate keys and null values.
            List<Long> userIdList = strategyList.stream().map(MonitorStrategy::getCreationUserId).collect(Collectors.toList());
            Map<Long, String> userId2NameMap = Maps.newHashMap();
            DubboIdsReq dubboIdsReq = new DubboIdsReq();
            dubboIdsReq.setAccountId(accountId);
            dubboIdsReq.setIds(userIdList);
            dubboIdsReq.setUserId(userId);
            List<DubboUser> userList = userService.getUserListByIds(dubboIdsReq);
            if (CollectionUtils.isNotEmpty(userList)) {
                userId2NameMap = userList.stream().collect(Collectors.toMap(DubboUser::getUserId, DubboUser::getName));
            }
            for (MonitorStrategy monitorStrategy : strategyList) {
                List<MonitorStrategyTarget> monitorStrategyTargets = Lists.newArrayList();
                // Only TARGET and RELATION strategies load target rows, with one query per
                // strategy on the page. Every other scope gets an empty list rather than null.
                if ((StrategyScopeEnum.TARGET.getValue() == monitorStrategy.getStrategyScope()) || (StrategyScopeEnum.RELATION.getValue() == monitorStrategy.getStrategyScope())) {
                    Example example = new Example(MonitorStrategyTargetEntity.class);
                    Example.Criteria criteria = example.createCriteria();
                    criteria.andEqualTo("strategyId", monitorStrategy.getId());
                    List<MonitorStrategyTargetEntity> monitorStrategyTargetEntities = monitorStrategyTargetMapper.selectByExample(example);
                    if (CollectionUtils.isNotEmpty(monitorStrategyTargetEntities)) {
                        buildMonitorStrategyTarget(monitorStrategyTargets, monitorStrategyTargetEntities);
                    }
                }
                monitorStrategy.setTargetList(monitorStrategyTargets);
                // A creator id that the user service did not return leaves the creator name null.
                monitorStrategy.setCreater(userId2NameMap.get(monitorStrategy.getCreationUserId()));
            }
        }
        return new PageInfo<>(strategyList);
    }

    /**
     * Appends to the caller's list instead of returning a new one, one item per entity. The stored
     * ciId becomes targetId, and targetShowName is left unset for callers to fill.
     */
    private void buildMonitorStrategyTarget(List<MonitorStrategyTarget> monitorStrategyTargets, List<MonitorStrategyTargetEntity> monitorStrategyTargetEntities) {
        monitorStrategyTargetEntities.forEach(item -> {
            MonitorStrategyTarget monitorStrategyTarget = new MonitorStrategyTarget();
            monitorStrategyTarget.setStrategyId(item.getStrategyId());
            monitorStrategyTarget.setTargetName(item.getTargetName());
            monitorStrategyTarget.setTargetId(item.getCiId());
            monitorStrategyTarget.setId(item.getId());
            monitorStrategyTargets.add(monitorStrategyTarget);
        });
    }

    /*
     * @Description  插入策略
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public MonitorStrategy insertMonitorStrategy(long accountId, long userId, MonitorStrategy monitorStrategy) {
        // The name and priority check runs before the try block, so its BaseException reaches the
        // caller unwrapped and nothing is inserted.
        MonitorStrategyEntity entity = new MonitorStrategyEntity();
        checkStrategyNameAndPriority(accountId, monitorStrategy);
        try {
            // Properties with matching names are copied first; account, status, creator and
            // timestamps are then overwritten. A new strategy therefore always starts inactive,
            // whatever status the request carried.
            BeanUtils.copyProperties(monitorStrategy, entity);
            entity.setAccountId(accountId);
            entity.setStatus(StatusEnum.inactive.getValue());
            entity.setCreationUserId(userId);
            entity.setCreationTime(new Date());
            entity.setModifiedUserId(userId);
            entity.setModifiedTime(new Date());
            // The MODEL default is written to the model object as well as the entity, because the
            // target and health steps below read the scope from the model.
            if (monitorStrategy.getStrategyScope() == null) {
                entity.setStrategyScope(ScopeEnum.MODEL.getValue());
                monitorStrategy.setStrategyScope(ScopeEnum.MODEL.getValue());
            }
            // Only the entity receives the inactive default; the model's health run status stays
            // null.
            if (monitorStrategy.getHealthRunStatus() == null) {
                entity.setHealthRunStatus(StatusEnum.inactive.getValue());
            }
            long res = monitorStrategyMapper.insert(entity);
            // When the insert affects no row, no target or health rows are written, and the model
            // is returned without an id.
            if (res > 0) {
                // The id read back from the entity is needed as the foreign key of the target rows
                // and is also returned to the caller.
                monitorStrategy.setId(entity.getId());
                // Target rows are written only for RELATION or TARGET scope with a non-empty
                // target list. MODEL scope keeps no target rows.
                if ((StrategyScopeEnum.RELATION.getValue() == monitorStrategy.getStrategyScope()) || (ScopeEnum.TARGET.getValue() == monitorStrategy.getStrategyScope())) {
                    if (CollectionUtils.isNotEmpty(monitorStrategy.getTargetList())) {
                        insertStrategyTargetList(monitorStrategy.getTargetList(), monitorStrategy.getId());
                    }
                }
                // Health rows are created for every inserted strategy: one model-wide row for
                // MODEL scope, otherwise one row per target, or none when there are no targets.
                insertHealthStatusByStrategy(monitorStrategy);
            }
            return monitorStrategy;
        } catch (Exception e) {
            log.error("MonitorStrategyService insertMonitorStrategy fail, error is [{}]", e);
            throw new BaseException(e);
        }
    }

    /*
     * @Description 修改健康状态
     */
    private void insertMonitorTargetHealthStatus(MonitorStrategy originStrategy, MonitorStrategy insertStrategy) {
        // Reconciles health rows during an update, given the stored strategy and the incoming one.
        // Nothing happens when the stored scope is null. When the new health run status is
        // inactive, the rows stay as they are if both old and new scope are MODEL; otherwise every
        // row of the old model is deleted and rows are rebuilt from the new scope and targets. For
        // example, old TARGET with targets a and b, new MODEL and inactive, ends with a single
        // model-wide row. Any other status prunes rows through deleteHealthStatusByStrategyScope.
        if (originStrategy.getStrategyScope() == null) {
            return;
        }
        if (StatusEnum.inactive.getValue() == insertStrategy.getHealthRunStatus()) {
            if ((ScopeEnum.MODEL.getValue() == originStrategy.getStrategyScope()) && (originStrategy.getStrategyScope().equals(insertStrategy.getStrategyScope()))) {
                return;
            }
            healthService.deleteByModel(originStrategy.getModelId(), false);
            insertHealthStatusByStrategy(insertStrategy);
        } else {
            deleteHealthStatusByStrategyScope(insertStrategy, originStrategy);
        }
    }

    /**
     * Chooses the row shape from the scope: MODEL gives one model-wide row, and any other scope
     * gives one row per target.
     */
    private void insertHealthStatusByStrategy(MonitorStrategy monitorStrategy) {
        if (monitorStrategy.getStrategyScope() == ScopeEnum.MODEL.getValue()) {
            insertMonitorTargetHealthStatusByModel(monitorStrategy.getModelId());
        } else {
            insertMonitorTargetHealthStatusByTargets(monitorStrategy.getModelId(), monitorStrategy.getTargetList());
        }
    }

    /**
     * The model-wide row carries only the model id, MODEL scope and inactive status, with no
     * target name or ciId.
     */
    private void insertMonitorTargetHealthStatusByModel(String modelId) {
        MonitorTargetHealthStatus monitorTargetHealthStatus = new MonitorTargetHealthStatus();
        monitorTargetHealthStatus.setStatus(StatusEnum.inactive.getValue());
        monitorTargetHealthStatus.setModelId(modelId);
        monitorTargetHealthStatus.setScope(ScopeEnum.MODEL.getValue());
        healthService.insertHealth(monitorTargetHealthStatus);
    }

    private void insertMonitorTargetHealthStatusByTargets(String modelId, List<MonitorStrategyTarget> targetList) {
        // A null or empty target list inserts nothing, so a target-scoped strategy without targets
        // has no health rows.
        if (CollectionUtils.isEmpty(targetList)) {
            return;
        }
        List<MonitorTargetHealthStatus> healthStatuses = new ArrayList<>();
        // Each target becomes one inactive TARGET-scope row, with targetId stored as ciId; all
        // rows go to the service in a single batch insert.
        targetList.forEach(target -> {
            MonitorTargetHealthStatus healthStatus = new MonitorTargetHealthStatus();
            healthStatus.setTargetName(target.getTargetName());
            healthStatus.setCiId(target.getTargetId());
            healthStatus.setModelId(modelId);
            healthStatus.setScope(ScopeEnum.TARGET.getValue());
            healthStatus.setStatus(StatusEnum.inactive.getValue());
            healthStatuses.add(healthStatus);
        });
        healthService.insertList(healthStatuses);
    }

    /*
     * @Description  检查名称优先级
     */
    private void checkStrategyNameAndPriority(long accountId, MonitorStrategy monitorStrategy) {
        // Builds maps from name to id and from priority to id over the account's non-deleted
        // strategies on the same model. For the metricScene model no query runs, so both maps stay
        // empty and the check always passes. When several stored strategies share a name or
        // priority, the last one put wins.
        Map<String, Long> nameMap = Maps.newHashMap();
        Map<Integer, Long> priorityMap = Maps.newHashMap();
        try {
            if (!metricScene.equals(monitorStrategy.getModelId())) {
                Example example = new Example(MonitorStrategyEntity.class);
                Example.Criteria criteria = example.createCriteria();
                criteria.andEqualTo("isDeleted", DeletedEnum.not_delelted.getValue());
                criteria.andEqualTo("accountId", accountId);
                criteria.andEqualTo("modelId", monitorStrategy.getModelId());
                List<MonitorStrategyEntity> monitorStrategyEntities = monitorStrategyMapper.selectByExample(example);
                if (CollectionUtils.isNotEmpty(monitorStrategyEntities)) {
                    monitorStrategyEntities.stream().forEach(monitorStrategyEntity -> {
                        nameMap.put(monitorStrategyEntity.getName(), monitorStrategyEntity.getId());
                        priorityMap.put(monitorStrategyEntity.getPriority(), monitorStrategyEntity.getId());
                    });
                }
            }
        } catch (Exception e) {
            // Only a failing query is wrapped here; the two conflict checks below throw their
            // coded exceptions directly.
            log.error("MonitorStrategyService insertMonitorStrategy fail, error is [{}]", e);
            throw new BaseException(e);
        }

        // A name conflicts when it is taken and the request is an insert (null id) or the owner is
        // another strategy. Example: stored strategy 7 is named "cpu"; an update of 7 keeping
        // "cpu" passes, while an insert named "cpu" throws 1040002.
        if (nameMap.keySet().contains(monitorStrategy.getName()) &&
                (null == monitorStrategy.getId() || !nameMap.get(monitorStrategy.getName()).equals(monitorStrategy.getId()))) {
            log.error("MonitorStrategyService insertMonitorStrategy entity already exist");
            throw new BaseException(1040002L);
        }
        // Priority follows the same rule. Example: stored strategy 7 has priority 3; an insert
        // with priority 3 throws 1040007 with "3" passed as the message argument.
        if (priorityMap.keySet().contains(monitorStrategy.getPriority()) &&
                (null == monitorStrategy.getId() || !priorityMap.get(monitorStrategy.getPriority()).equals(monitorStrategy.getId()))) {
            log.error("MonitorStrategyService insertMonitorStrategy priority already exist");
            throw new BaseException(1040007L, new String[]{String.valueOf(monitorStrategy.getPriority())});
        }
    }

    /*
     * @Description  修改策略
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public MonitorStrategy updateMonitorStrategy(long accountId, long userId, MonitorStrategy monitorStrategy) {
        // The check, the property copy and the lookup of the stored strategy all run outside the
        // try block. The stored strategy is read before any write, so the health and algorithm
        // steps below still see the old scope and targets.
        MonitorStrategyEntity entity = new MonitorStrategyEntity();
        checkStrategyNameAndPriority(accountId, monitorStrategy);
        BeanUtils.copyProperties(monitorStrategy, entity);
        entity.setAccountId(accountId);
        MonitorStrategy originStrategyById = monitorStrategyMapper.getMonitorStrategyInfoById(monitorStrategy.getId());
        try {
            entity.setModifiedUserId(userId);
            entity.setModifiedTime(new Date());
            //修改关系时
            if (null != monitorStrategy.getStrategyScope()) {
                // Scope changes are applied only when the request carries a scope. All target rows
                // of the strategy are deleted first, then rebuilt for TARGET or RELATION. A null
                // or empty target list leaves the strategy with no target rows.
                Example example1 = new Example(MonitorStrategyTargetEntity.class);
                Example.Criteria criteria1 = example1.createCriteria();
                criteria1.andEqualTo("strategyId", entity.getId());
                monitorStrategyTargetMapper.deleteByExample(example1);
                if ((null != monitorStrategy.getStrategyScope()) && (StrategyScopeEnum.TARGET.getValue() == monitorStrategy.getStrategyScope())) {
                    entity.setStrategyScope(StrategyScopeEnum.TARGET.getValue());
                    insertStrategyTargetList(monitorStrategy.getTargetList(), entity.getId());
                } else if ((null != monitorStrategy.getStrategyScope()) && (StrategyScopeEnum.RELATION.getValue() == monitorStrategy.getStrategyScope())) {
                    entity.setStrategyScope(StrategyScopeEnum.RELATION.getValue());
                    insertStrategyTargetList(monitorStrategy.getTargetList(), entity.getId());
                } else if ((null != monitorStrategy.getStrategyScope()) && (StrategyScopeEnum.MODEL.getValue() == monitorStrategy.getStrategyScope())) {
                    // A MODEL update without a model id only deletes the targets. With a model id,
                    // the request's target list is replaced by the resource service's unchecked
                    // targets, and the health step below uses that list.
                    if (monitorStrategy.getModelId() != null) {
                        entity.setStrategyScope(StrategyScopeEnum.MODEL.getValue());
                        entity.setModelId(monitorStrategy.getModelId());
                        setUncheckTargets(accountId, monitorStrategy);
                    }
                }
                // Health rows are reconciled only when both scope and health run status are
                // present in the request.
                if (monitorStrategy.getHealthRunStatus() != null) {
                    insertMonitorTargetHealthStatus(originStrategyById, monitorStrategy);
                }
            }
            monitorStrategyMapper.updateMonitorStrategy(entity);
            Example example = new Example(MonitorRuleEntity.class);
            Example.Criteria criteria = example.createCriteria();
            criteria.andEqualTo("monitorStrategyId", monitorStrategy.getId());
            // Without rules the method returns here, so neither the active rule cache refresh nor
            // the m_rule invalidation at 342 runs.
            List<MonitorRuleEntity> monitorRuleEntities = monitorRuleMapper.selectByExample(example);
            if (CollectionUtils.isEmpty(monitorRuleEntities)) {
                return monitorStrategy;
            }
            //查询规则对应的指标
            Map<Long, Metadata> metadataMap = getMetadataListByRules(monitorRuleEntities, accountId);

            // Only algorithm-type rules can send tasks, and each task carries the rule's metadata
            // from the map, or null when no metadata matched.
            for (MonitorRuleEntity monitorRuleEntity : monitorRuleEntities) {
                if (MonitorRuleTypeEnum.ALGORITHM.getType() == monitorRuleEntity.getRuleType()) {
                    // When a scope was sent and the stored scope is RELATION, the in-memory stored
                    // copy is switched to TARGET before needAlgorithmRunning is evaluated;
                    // repeating this for each rule does not change the result.
                    if (null != monitorStrategy.getStrategyScope() && originStrategyById.getStrategyScope() == StrategyScopeEnum.RELATION.getValue()) {
                        originStrategyById.setStrategyScope(StrategyScopeEnum.TARGET.getValue());
                    }
                    // A SAVE_UPDATE task, carrying the updated request strategy, is sent when the
                    // stored strategy needs the algorithm running, or else for old-algorithm
                    // rules. New-algorithm rules on a strategy that does not need it get no task.
                    if (originStrategyById.needAlgorithmRunning()) {
                        algorithmTaskService.addAlgorithmTaskService(accountId, userId,
                                monitorRuleEntity, monitorStrategy,
                                metadataMap.get(monitorRuleEntity.getId()),
                                InvokeAlgorithmMethodEnum.SAVE_UPDATE);
                    } else if (monitorRuleEntity.isOldAlgorithm()) {
                        algorithmTaskService.addAlgorithmTaskService(accountId, userId, monitorRuleEntity,
                                monitorStrategy, metadataMap.get(monitorRuleEntity.getId()),
                                InvokeAlgorithmMethodEnum.SAVE_UPDATE);
                    } else {
                        log.info("The new algorithm does not send tasks when it is not started");
                    }
                }
            }
            //修改策略时查询开启状态规则缓存并更新
            monitorRuleService.updateActiveMonitorRuleCache(monitorStrategy.getId());
            // The active rule cache is refreshed for this strategy first; then the shared "m_rule"
            // entry is invalidated so that readers load it again.
            caffeineRedisCache.invalidate("m_rule");
            return monitorStrategy;
        } catch (Exception e) {
            log.error("MonitorStrategyService updateMonitorStrategy fail, error is [{}]", e);
            throw new BaseException(e);
        }
    }

    private void deleteHealthStatusByStrategyScope(MonitorStrategy monitorStrategy, MonitorStrategy originMonitorStrategy) {
        // Called when the new health run status is not inactive, and handles three cases. A stored
        // MODEL scope deletes all rows of the new model id and stops. A new MODEL scope, when the
        // stored one is not, passes the stored target names, or null when there are none, to
        // deleteHealthStatusByModelNotInTargets.
        boolean originScopeIsModel = ScopeEnum.MODEL.getValue() == originMonitorStrategy.getStrategyScope();
        boolean scopeIsModel = ScopeEnum.MODEL.getValue() == monitorStrategy.getStrategyScope();
        if (originScopeIsModel) {
            healthService.deleteByModel(monitorStrategy.getModelId(), false);
            return;
        } else if (scopeIsModel) {
            List<String> targetNames = null;
            if (CollectionUtils.isNotEmpty(originMonitorStrategy.getTargetList())) {
                targetNames = originMonitorStrategy.getTargetList().stream().map(MonitorStrategyTarget::getTargetName).collect(Collectors.toList());
            }
            //模型删除targetNames
            healthService.deleteHealthStatusByModelNotInTargets(monitorStrategy.getModelId(), targetNames);
            return;
        }
        //先删除不在当前激活策略中的健康状态
        if (CollectionUtils.isNotEmpty(originMonitorStrategy.getTargetList()) && CollectionUtils.isNotEmpty(monitorStrategy.getTargetList())) {
            List<String> originTargetNames = originMonitorStrategy.getTargetList().stream().map(MonitorStrategyTarget::getTargetName).collect(Collectors.toList());
            List<String> notDelTargetNames = monitorStrategy.getTargetList().stream().map(MonitorStrategyTarget::getTargetName).filter(originTargetNames::contains).collect(Collectors.toList());
            //模型删除notDelTargetNames
            healthService.deleteHealthStatusByModelNotInTargets(monitorStrategy.getModelId(), notDelTargetNames);
        }
    }

    private void insertStrategyTargetList(List<MonitorStrategyTarget> targetList, Long strategyId) {
        List<MonitorStrategyTargetEntity> monitorStrategyTargetEntityArrayList = Lists.newArrayList();
        // A null or empty list skips the insert entirely. Each target is stored with its targetId
        // as ciId, and all rows go in one batch insert.
        if (CollectionUtils.isNotEmpty(targetList)) {
            targetList.forEach(t -> {
                MonitorStrategyTargetEntity monitorStrategyTargetEntity = new MonitorStrategyTargetEntity();
                monitorStrategyTargetEntity.setStrategyId(strategyId);
                monitorStrategyTargetEntity.setCiId(t.getTargetId());
                monitorStrategyTargetEntity.setTargetName(t.getTargetName());
                monitorStrategyTargetEntityArrayList.add(monitorStrategyTargetEntity);
            });
            monitorStrategyTargetMapper.insertList(monitorStrategyTargetEntityArrayList);
        }
    }

    /*
     * @Description  开启关闭
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public MonitorStrategy updateMonitorStrategyStatus(long accountId, long userId, MonitorStrategy monitorStrategy) {
        // Rules and the stored strategy are read before the status write, so the loop compares
        // each rule's stored run state with the requested one. Task calls receive the stored
        // strategy, not the request.
        MonitorStrategyEntity entity = new MonitorStrategyEntity();
        try {
            BeanUtils.copyProperties(monitorStrategy, entity);
            entity.setAccountId(accountId);
            entity.setModifiedUserId(userId);
            entity.setModifiedTime(new Date());
            //在修改策略前查询所属规则数量
            Example example2 = new Example(MonitorRuleEntity.class);
            Example.Criteria criteria = example2.createCriteria();
            criteria.andEqualTo("monitorStrategyId", monitorStrategy.getId());
            List<MonitorRuleEntity> monitorRuleEntities = monitorRuleMapper.selectByExample(example2);
            MonitorStrategy monitorStrategyById = monitorStrategyMapper.getMonitorStrategyInfoById(monitorStrategy.getId());
            monitorStrategyMapper.updateMonitorStrategyStatus(entity);
            // Health rows are left alone for the metricScene model or when no health run status is
            // sent. Active deletes the model's rows with flag true; any other value rebuilds rows
            // from the stored strategy's scope and targets.
            if (!monitorStrategyById.getModelId().equals(metricScene) && monitorStrategy.getHealthRunStatus() != null) {
                if (monitorStrategy.getHealthRunStatus().equals(StatusEnum.active.getValue())) {
                    healthService.deleteByModel(monitorStrategyById.getModelId(), true);
                } else {
                    insertHealthStatusByStrategy(monitorStrategyById);
                }
            }
            //修改关联规则的状态
            monitorRuleMapper.updateMonitorRuleByStrategyId(monitorStrategy.getStatus(), monitorStrategy.getHealthRunStatus(), monitorStrategy.getId());
            // Null fields of the request are filled from the stored strategy, so
            // needAlgorithmRunning reflects the effective state. Example: request status 1 with
            // health null and stored health 0 gives status 1, health 0. The bulk rule update above
            // has already run with the raw, possibly null, values.
            monitorStrategy.setStatus(monitorStrategy.getStatus() == null ? monitorStrategyById.getStatus() : monitorStrategy.getStatus());
            monitorStrategy.setHealthRunStatus(monitorStrategy.getHealthRunStatus() == null ? monitorStrategyById.getHealthRunStatus() : monitorStrategy.getHealthRunStatus());
            if (CollectionUtils.isNotEmpty(monitorRuleEntities)) {
                //查询规则对应的指标
                Map<Long, Metadata> metadataMap = getMetadataListByRules(monitorRuleEntities, accountId);
                // A task is sent only when the running need flips: the rule entity's value, loaded
                // before the bulk update, differs from the strategy's new effective value.
                // Non-algorithm rules never get tasks.
                for (MonitorRuleEntity monitorRuleEntity : monitorRuleEntities) {
                    //只有运行状态发生变化时才下发算法任务
                    if (MonitorRuleTypeEnum.ALGORITHM.getType() == monitorRuleEntity.getRuleType()
                            && (monitorRuleEntity.needAlgorithmRunning() && !monitorStrategy.needAlgorithmRunning()
                            || !monitorRuleEntity.needAlgorithmRunning() && monitorStrategy.needAlgorithmRunning())) {
                        // The new values are copied onto the in-memory rule, so the
                        // needAlgorithmRunning call at 434 sees the new state.
                        monitorRuleEntity.setRunStatus(monitorStrategy.getStatus());
                        monitorRuleEntity.setHealthRunStatus(monitorStrategy.getHealthRunStatus());
                        // Old-algorithm rules get STATUS_UPDATE. New ones get SAVE_UPDATE when
                        // they now need running and DELETE when they stopped. Example: a running
                        // rule whose strategy is switched inactive flips, and gets DELETE.
                        if (monitorRuleEntity.isOldAlgorithm()) {
                            algorithmTaskService.addAlgorithmTaskService(accountId, userId,
                                    monitorRuleEntity, monitorStrategyById,
                                    metadataMap.get(monitorRuleEntity.getId()),
                                    InvokeAlgorithmMethodEnum.STATUS_UPDATE);
                        } else {
                            InvokeAlgorithmMethodEnum invokeAlgorithmMethodEnum = (monitorRuleEntity.needAlgorithmRunning()) ? InvokeAlgorithmMethodEnum.SAVE_UPDATE : InvokeAlgorithmMethodEnum.DELETE;
                            algorithmTaskService.addAlgorithmTaskService(accountId, userId,
                                    monitorRuleEntity, monitorStrategyById,
                                    metadataMap.get(monitorRuleEntity.getId()), invokeAlgorithmMethodEnum);
                        }
                    }
                }
            }
            //修改策略时查询开启状态规则缓存并更新
            monitorRuleService.updateActiveMonitorRuleCache(monitorStrategy.getId());
            caffeineRedisCache.invalidate("m_rule");
            return monitorStrategy;
        } catch (Exception e) {
            log.error("MonitorStrategyService updateMonitorStrategyStatus fail, error is [{}]", e);
            throw new BaseException(e);
        }

    }

    /*
     * @Description  查询规则和指标map
     */
    @Override
    public Map<Long, Metadata> getMetadataListByRules(List<MonitorRuleEntity> monitorRuleEntities, long accountId) {
        // Metric ids are gathered from all rules, duplicates included, and fetched in one query.
        // Each rule then keeps the first metadata whose id equals its metric id; a rule with no
        // match is left out, and callers then pass null. Every caller in this class calls it only
        // with a non-empty rule list.
        List<Long> metricIds = monitorRuleEntities.stream().map(MonitorRuleEntity::getMetricId).collect(Collectors.toList());
        List<Metadata> metadataList = metadataMapper.getMetricMetadataInfoByIdList(accountId, metricIds);
        Map<Long, Metadata> ruleIdMetaDataMap = Maps.newHashMap();
        monitorRuleEntities.forEach(monitorRuleEntity -> {
            List<Metadata> collect = metadataList.stream().filter(metadata -> monitorRuleEntity.getMetricId().equals(metadata.getId())).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(collect)) {
                Metadata metadataInner = collect.get(0);
                ruleIdMetaDataMap.put(monitorRuleEntity.getId(), metadataInner);
            }
        });
        return ruleIdMetaDataMap;
    }

    /**
     * Returns 0 and changes nothing when the strategy is missing or its status is active.
     * Otherwise it returns the soft-delete result, which stays 0 when the row was already deleted.
     * The entity read gives the status and deleted flags; the info read gives the model id and the
     * status used for tasks.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public long deleteMonitorStrategy(long accountId, long userId, Long id) {
        long res = 0;
        try {
            MonitorStrategyEntity monitorStrategyEntity = monitorStrategyMapper.selectByPrimaryKey(id);
            MonitorStrategy monitorStrategyInfoById = monitorStrategyMapper.getMonitorStrategyInfoById(id);
            if ((null == monitorStrategyEntity) || (monitorStrategyEntity.getStatus().equals(StatusEnum.active.getValue()))) {
                return 0;
            }
            MonitorStrategyEntity entity = new MonitorStrategyEntity();
            entity.setIsDeleted(DeletedEnum.deleted.getValue());
            entity.setId(id);
            entity.setAccountId(accountId);
            entity.setModifiedUserId(userId);
            entity.setModifiedTime(new Date());
            entity.setIsDeleted(DeletedEnum.deleted.getValue());
            // Target rows are removed only when the primary-key entity carries a non-null target
            // list.
            if (monitorStrategyEntity.getTargetList() != null) {
                Example example = new Example(MonitorStrategyTargetEntity.class);
                Example.Criteria criteria = example.createCriteria();
                criteria.andEqualTo("strategyId", monitorStrategyEntity.getId());
                monitorStrategyTargetMapper.deleteByExample(example);
            }
            if (monitorStrategyEntity.getIsDeleted().equals(DeletedEnum.not_delelted.getValue())) {
                res = monitorStrategyMapper.deleteMonitorStrategy(entity);
            }
            // Health rows of the model are deleted with flag true, even when the strategy was
            // already soft-deleted.
            healthService.deleteByModel(monitorStrategyInfoById.getModelId(), true);
            Example example2 = new Example(MonitorRuleEntity.class);
            Example.Criteria criteria = example2.createCriteria();
            criteria.andEqualTo("monitorStrategyId", id);
            List<MonitorRuleEntity> monitorRuleEntities = monitorRuleMapper.selectByExample(example2);
            if (CollectionUtils.isNotEmpty(monitorRuleEntities)) {
                //查询规则对应的指标
                Map<Long, Metadata> metadataMap = getMetadataListByRules(monitorRuleEntities, accountId);
                //开启状态才需要删除算法任务
                if ((monitorStrategyInfoById.getStatus()) == 1) {
                    // Reached only when the stored status equals 1, and only algorithm rules are
                    // handled.
                    for (MonitorRuleEntity monitorRuleEntity : monitorRuleEntities) {
                        if (MonitorRuleTypeEnum.ALGORITHM.getType() == monitorRuleEntity.getRuleType()) {
                            monitorRuleEntity.setRunStatus(entity.getStatus());
                            // Old-algorithm rules get DELETE. For new ones, the delete entity's
                            // status chooses the action: 1 gives SAVE_UPDATE, anything else gives
                            // DELETE.
                            if (monitorRuleEntity.isOldAlgorithm()) {
                                algorithmTaskService.addAlgorithmTaskService(accountId, userId,
                                        monitorRuleEntity, monitorStrategyInfoById,
                                        metadataMap.get(monitorRuleEntity.getId()),
                                        InvokeAlgorithmMethodEnum.DELETE);
                            } else {
                                InvokeAlgorithmMethodEnum invokeAlgorithmMethodEnum = (entity.getStatus().intValue() == 1) ? InvokeAlgorithmMethodEnum.SAVE_UPDATE : InvokeAlgorithmMethodEnum.DELETE;
                                algorithmTaskService.addAlgorithmTaskService(accountId, userId,
                                        monitorRuleEntity, monitorStrategyInfoById,
                                        metadataMap.get(monitorRuleEntity.getId()),
                                        invokeAlgorithmMethodEnum);
                            }

                        }
                    }
                }
            }
            //删除下面所有规则
            MonitorRuleEntity monitorRuleEntity = new MonitorRuleEntity();
            // All rules of the strategy are soft-deleted in one mapper call, with or without
            // algorithm tasks, and even when the strategy was already deleted.
            monitorRuleEntity.setAccountId(accountId);
            monitorRuleEntity.setMonitorStrategyId(id);
            monitorRuleEntity.setIsDeleted(DeletedEnum.deleted.getValue());
            monitorRuleEntity.setModifiedUserId(userId);
            monitorRuleEntity.setModifiedTime(new Date());
            monitorRuleMapper.deleteMonitorRule(monitorRuleEntity);
        } catch (Exception e) {
            log.error("MonitorStrategyService deleteMonitorStrategy fail, error is [{}]", e);
            throw new BaseException(e);
        }

        return res;

    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public boolean deleteMonitorStrategyList(long accountId, long userId, List<Long> ids) {
        try {
            // Unlike the single delete, the batch soft-deletes every listed strategy in one
            // statement without checking its status. Rules are then loaded for all ids at once and
            // grouped by strategy id.
            monitorStrategyMapper.deleteMonitorStrategyList(accountId, userId, new Date(), DeletedEnum.deleted.getValue(), ids);
            Example example2 = new Example(MonitorRuleEntity.class);
            Example.Criteria criteria = example2.createCriteria();
            criteria.andIn("monitorStrategyId", ids);
            List<MonitorRuleEntity> monitorRuleEntities = monitorRuleMapper.selectByExample(example2);
            if (CollectionUtils.isNotEmpty(monitorRuleEntities)) {
                Map<Long, Metadata> metadataMap = getMetadataListByRules(monitorRuleEntities, accountId);
                Map<Long, List<MonitorRuleEntity>> collect = monitorRuleEntities.stream().collect(Collectors.groupingBy(MonitorRuleEntity::getMonitorStrategyId));
                List<MonitorStrategy> monitorStrategyInfoByIdList = monitorStrategyMapper.getMonitorStrategyInfoByIdList(ids);
                for (MonitorStrategy monitorStrategy : monitorStrategyInfoByIdList) {
                    // Only strategies whose stored status is active send tasks, and only for their
                    // algorithm rules. Both old and new algorithms get DELETE; a strategy with no
                    // rules falls back to an empty list.
                    if (monitorStrategy.getStatus() == StatusEnum.active.getValue()) {
                        for (MonitorRuleEntity monitorRuleEntity : collect.getOrDefault(monitorStrategy.getId(), Lists.newArrayList())) {
                            if (MonitorRuleTypeEnum.ALGORITHM.getType() == monitorRuleEntity.getRuleType()) {
                                if (monitorRuleEntity.isOldAlgorithm()) {
                                    algorithmTaskService.addAlgorithmTaskService(accountId, userId,
                                            monitorRuleEntity, monitorStrategy,
                                            metadataMap.get(monitorRuleEntity.getId()),
                                            InvokeAlgorithmMethodEnum.DELETE);
                                } else {
                                    InvokeAlgorithmMethodEnum invokeAlgorithmMethodEnum = (InvokeAlgorithmMethodEnum.DELETE);
                                    algorithmTaskService.addAlgorithmTaskService(accountId, userId,
                                            monitorRuleEntity, monitorStrategy,
                                            metadataMap.get(monitorRuleEntity.getId()),
                                            invokeAlgorithmMethodEnum);
                                }
                            }
                        }
                    }
                }
            }
            // Rules of all listed strategies are soft-deleted last. The method returns true
            // whenever no exception is thrown.
            monitorRuleMapper.deleteMonitorRuleList(accountId, userId, new Date(), DeletedEnum.deleted.getValue(), ids);

        } catch (Exception e) {
            log.error("MonitorStrategyService deleteMonitorStrategyList fail, error is [{}]", e);
            throw new BaseException(e);

        }
        return true;
    }

    @Override
    public MonitorStrategy getMonitorStrategyById(long accountId, Long id) {
        try {
            // Looks up a non-deleted strategy by id within the account. The target list depends on
            // scope: MODEL with a model id gets the resource service's unchecked targets; TARGET
            // and RELATION get their stored target rows; any other scope ends with a null list.
            MonitorStrategyEntity entity = new MonitorStrategyEntity();
            entity.setId(id);
            entity.setAccountId(accountId);
            entity.setIsDeleted(DeletedEnum.not_delelted.getValue());
            MonitorStrategy monitorStrategy = monitorStrategyMapper.getMonitorStrategyById(entity);
            Lists.newArrayList();
            if ((StrategyScopeEnum.MODEL.getValue() == monitorStrategy.getStrategyScope()) && (monitorStrategy.getModelId() != null)) {
                setUncheckTargets(accountId, monitorStrategy);
            } else if ((StrategyScopeEnum.TARGET.getValue() == monitorStrategy.getStrategyScope()) || (StrategyScopeEnum.RELATION.getValue() == monitorStrategy.getStrategyScope())) {
                List<MonitorStrategyTarget> monitorStrategyTargetList = getMonitorStrategyTargetList(monitorStrategy.getId());
                // Show names come from the model's CI summary, keyed by target name. putIfAbsent
                // keeps the first show name for a repeated name, and a target missing from the
                // summary gets a null show name.
                List<Target> modelCISummaryList = resourceService.getModelCISummaryList(monitorStrategy.getModelId());
                Map<String, String> targetNameCiNameMap = new HashMap<>();
                modelCISummaryList.forEach(t -> targetNameCiNameMap.putIfAbsent(t.getTargetName(), t.getTargetShowName()));
                // With no stored target rows, the list set by the mapper query is left unchanged.
                if (CollectionUtils.isNotEmpty(monitorStrategyTargetList)) {
                    monitorStrategyTargetList.forEach(m -> m.setTargetShowName(targetNameCiNameMap.get(m.getTargetName())));
                    monitorStrategy.setTargetList(monitorStrategyTargetList);
                }
            } else {
                monitorStrategy.setTargetList(null);
            }
            return monitorStrategy;
        } catch (Exception e) {
            log.error("MonitorStrategyService getMonitorStrategyById fail, error is [{}]", e);
            throw new BaseException(e);
        }
    }

    private void setUncheckTargets(long accountId, MonitorStrategy monitorStrategy) {
        // Overwrites the strategy's target list in place; the strategy id is passed to the
        // resource service as a string.
        List<Target> targetList = resourceService.getUncheckedTargets(accountId, monitorStrategy.getModelId(), String.valueOf(monitorStrategy.getId()));
        monitorStrategy.setTargetList(transStrategyTargets(targetList));
    }

    private List<MonitorStrategyTarget> transStrategyTargets(List<Target> targetList) {
        // Fields are copied by matching property names; a null or empty input gives an empty list,
        // never null.
        List<MonitorStrategyTarget> monitorStrategyTargets = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(targetList)) {
            targetList.forEach(item -> {
                MonitorStrategyTarget monitorStrategyTarget = new MonitorStrategyTarget();
                BeanUtils.copyProperties(item, monitorStrategyTarget);
                monitorStrategyTargets.add(monitorStrategyTarget);
            });
        }
        return monitorStrategyTargets;
    }

    private List<MonitorStrategyTarget> getMonitorStrategyTargetList(Long strategyId) {
        // Returns an empty list, not null, when the strategy has no target rows.
        Example example = new Example(MonitorStrategyTargetEntity.class);
        Example.Criteria criteria = example.createCriteria();
        criteria.andEqualTo("strategyId", strategyId);
        List<MonitorStrategyTargetEntity> monitorStrategyTargetEntities = monitorStrategyTargetMapper.selectByExample(example);
        if (CollectionUtils.isEmpty(monitorStrategyTargetEntities)) {
            return new ArrayList<>();
        }
        List<MonitorStrategyTarget> monitorStrategyTargetList = Lists.newArrayList();
        buildMonitorStrategyTarget(monitorStrategyTargetList, monitorStrategyTargetEntities);
        return monitorStrategyTargetList;
    }

    @Override
    public List<MonitorStrategy> getMonitorStrategyByTarget(Long accountId, String modelId) {

        // Non-deleted strategies of the account and model, as the mapper's target query returns
        // them; no target rows or show names are added here.
        MonitorStrategyListParam monitorStrategyListParam = new MonitorStrategyListParam();
        monitorStrategyListParam.setIsDeleted(DeletedEnum.not_delelted.getValue());
        monitorStrategyListParam.setAccountId(accountId);
        monitorStrategyListParam.setModelId(modelId);
        List<MonitorStrategy> monitorStrategyEntityList = monitorStrategyMapper.listTargetMonitorStrategy(monitorStrategyListParam);
        return monitorStrategyEntityList;
    }

    @Override
    public List<MonitorStrategy> getMonitorStrategyByScopeAndRelation(Integer strategyScope) {
        // The account id is fixed at 110 rather than taken from the caller; only the scope and the
        // deleted flag vary.
        MonitorStrategyListParam monitorStrategyListParam = new MonitorStrategyListParam();
        monitorStrategyListParam.setAccountId(110L);
        monitorStrategyListParam.setIsDeleted(DeletedEnum.not_delelted.getValue());
        monitorStrategyListParam.setStrategyScope(strategyScope);
        return monitorStrategyMapper.listTargetMonitorStrategyByScope(monitorStrategyListParam);
    }


    @Override
    public Map<String, List<MonitorStrategy>> getStringMonitorStrategyMap(Long accountId, String modelId) {
        // Groups the model's strategies by target. MODEL-scope strategies go under the key
        // "model"; every other strategy is listed under each of its target names, and one with no
        // targets is left out. Example: S1 MODEL, S2 targets a and b, S3 target a give
        // {model:[S1], a:[S2,S3], b:[S2]}. The order within each list follows the query result.
        List<MonitorStrategy> monitorStrategyList = getMonitorStrategyByTarget(accountId, modelId);
        Map<String, List<MonitorStrategy>> target2StrategyMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(monitorStrategyList)) {
            for (MonitorStrategy monitorStrategy : monitorStrategyList) {
                if (ScopeEnum.MODEL.getValue() == monitorStrategy.getStrategyScope()) {
                    if (!target2StrategyMap.containsKey("model")) {
                        target2StrategyMap.put("model", Lists.newArrayList(monitorStrategy));
                    } else {
                        target2StrategyMap.get("model").add(monitorStrategy);
                    }
                    continue;
                }
                if (CollectionUtils.isNotEmpty(monitorStrategy.getTargetList())) {
                    monitorStrategy.getTargetList().forEach(target -> {
                        if (!target2StrategyMap.containsKey(target.getTargetName())) {
                            target2StrategyMap.put(target.getTargetName(), Lists.newArrayList(monitorStrategy));
                        } else {
                            target2StrategyMap.get(target.getTargetName()).add(monitorStrategy);
                        }
                    });
                }
            }
        }
        return target2StrategyMap;
    }
}
