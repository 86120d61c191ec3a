/*
 * Manages monitor rules. Rows are stored through MyBatis mappers, and each non-joint rule is
 * mirrored as JSON into the Redis hash "m_rule", which is built from the rule, its strategy and
 * its metric's metadata. Algorithm-type rules are also forwarded to the algorithm task service,
 * with an action chosen from the strategy's running state and from whether the rule uses the old
 * algorithm. Joint rules group other rules by id and are validated on write. Those rules are
 * selected by rule type 6 in queries and compared with MonitorRuleTypeEnum.JOINT elsewhere. Joint
 * rules are pruned when a member rule is deleted. Scene operations wrap rule calls, so one call
 * creates a single-target strategy and its rule together.
 */
package com.ixnodor.aops.metric.service.impl;

import com.alibaba.fastjson.JSON;
import com.ixnodor.aops.metric.common.BaseException;
import com.ixnodor.aops.metric.configuration.RedisExpireTimeConfig;
import com.ixnodor.aops.metric.constant.DeletedEnum;
import com.ixnodor.aops.metric.entity.Metadata;
import com.ixnodor.aops.metric.entity.MonitorRuleEntity;
import com.ixnodor.aops.metric.entity.MonitorStrategyTargetEntity;
import com.ixnodor.aops.metric.entity.OriginalMetricMetadata;
import com.ixnodor.aops.metric.enums.InvokeAlgorithmMethodEnum;
import com.ixnodor.aops.metric.enums.ScopeEnum;
import com.ixnodor.aops.metric.enums.monitorrule.JointRuleConfigStatusEnum;
import com.ixnodor.aops.metric.enums.monitorrule.MonitorRuleMessageSendEnum;
import com.ixnodor.aops.metric.enums.monitorrule.MonitorRuleTypeEnum;
import com.ixnodor.aops.metric.mapper.clickhouse.OriginalMetadataMapper;
import com.ixnodor.aops.metric.mapper.mysql.MetadataMapper;
import com.ixnodor.aops.metric.mapper.mysql.MonitorRuleMapper;
import com.ixnodor.aops.metric.mapper.mysql.MonitorStrategyMapper;
import com.ixnodor.aops.metric.mapper.mysql.MonitorStrategyTargetMapper;
import com.ixnodor.aops.metric.mapper.mysql.TargetMetricMapper;
import com.ixnodor.aops.metric.model.DimensionCondition;
import com.ixnodor.aops.metric.model.DimensionConfig;
import com.ixnodor.aops.metric.model.MetaDataDimensionQuery;
import com.ixnodor.aops.metric.model.MetricMetadata;
import com.ixnodor.aops.metric.model.MonitorMetricRule;
import com.ixnodor.aops.metric.model.SceneRuleStatus;
import com.ixnodor.aops.metric.model.Target;
import com.ixnodor.aops.metric.model.TargetQuery;
import com.ixnodor.aops.metric.model.health.HealthStatus;
import com.ixnodor.aops.metric.model.monitorrule.JointRuleCondition;
import com.ixnodor.aops.metric.model.monitorrule.JointRuleMetricView;
import com.ixnodor.aops.metric.model.monitorrule.MetricSummaryView;
import com.ixnodor.aops.metric.model.monitorrule.MonitorAlertLevel;
import com.ixnodor.aops.metric.model.monitorrule.MonitorConfig;
import com.ixnodor.aops.metric.model.monitorrule.MonitorJointRuleConfig;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRule;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleInfo;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleListParam;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleQuery;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleView;
import com.ixnodor.aops.metric.model.monitorrule.MonitorSceneRule;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricCondition;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricRelevantCondition;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategy;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategyListParam;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategyTarget;
import com.ixnodor.aops.metric.service.AlgorithmTaskService;
import com.ixnodor.aops.metric.service.HealthService;
import com.ixnodor.aops.metric.service.MetadataService;
import com.ixnodor.aops.metric.service.MonitorRuleService;
import com.ixnodor.aops.metric.service.MonitorStrategyService;
import com.ixnodor.aops.metric.service.ResourceService;
import com.ixnodor.aops.metric.util.CaffeineRedisCache;
import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.ixnodor.aops.metric.util.LogUtils;
import com.ixnodor.aops.metric.util.PageUtils;
import com.ixnodor.aops.metric.util.RedisUtil;
import com.ixnodor.aops.metric.util.TimeIntervalUtils;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tk.mybatis.mapper.entity.Example;

@Service
@RefreshScope
public class MonitorRuleServiceImpl implements MonitorRuleService {
    private static final Logger log = LoggerFactory.getLogger(MonitorRuleServiceImpl.class);
    @Autowired
    private MonitorRuleMapper monitorRuleMapper;
    @Autowired
    private MonitorStrategyMapper monitorStrategyMapper;
    @Autowired
    private MonitorStrategyTargetMapper monitorStrategyTargetMapper;
    @Autowired
    private TargetMetricMapper targetMetricMapper;
    /**
     * Look-back window in seconds for the ClickHouse tag query in getMetricList. The default 86400
     * becomes 86,400,000 ms, so the query covers the last day before now.
     */
    @Value("${flush.metrickey.timewindow:86400}")
    private int timewindow;
    @Autowired
    private RedisUtil redisUtil;
    @Autowired
    private MetadataMapper metadataMapper;
    @Autowired
    private MonitorStrategyService monitorStrategyService;
    @Autowired
    private OriginalMetadataMapper originalMetadataMapper;
    @Autowired
    private MetadataService metadataService;
    @Autowired
    private AlgorithmTaskService algorithmTaskService;
    @Autowired
    private ResourceService resourceService;

    /**
     * Supplies the cache granularity that TimeIntervalUtils turns into seconds. That value is
     * passed with every write to the "m_rule" hash.
     */
    @Autowired
    private RedisExpireTimeConfig redisExpireTimeConfig;
    /**
     * Local cache layer keyed by the Redis key name. The single-rule write and delete paths
     * invalidate "m_rule" here right after changing Redis.
     */
    @Autowired
    private CaffeineRedisCache caffeineRedisCache;
    /**
     * Source of the per-model inactive health status that is attached to each cached non-joint
     * rule.
     */
    @Autowired
    private HealthService healthService;


    /**
     * Pages a strategy's non-deleted rules in memory rather than in SQL. All rules are loaded,
     * metric names and codes are filled in from metadata, the list is filtered by name substring,
     * and then the requested slice is cut out. The reported total is the count after the filter.
     */
    @Override
    public PageInfo<MonitorRuleView> listMonitorRuleOfPage(long accountId, String metricName, Integer pageNum, Integer pageSize,
        long monitorStrategyId) {
        try {
            MonitorRuleListParam monitorRuleListParam = new MonitorRuleListParam();
            monitorRuleListParam.setAccountId(accountId);
            // The name reaches the mapper only when it is non-null. A non-empty name is applied
            // again below as an in-memory substring filter on the resolved names.
            if (metricName != null) {
                monitorRuleListParam.setMetricName(metricName);
            }
            monitorRuleListParam.setIsDeleted(DeletedEnum.not_delelted.getValue());
            monitorRuleListParam.setMonitorStrategyId(monitorStrategyId);
            List<MonitorRuleView> strategyMonitorRuleList = monitorRuleMapper.listMonitorRuleOfPage(monitorRuleListParam);
            // No rules gives a default PageInfo with an empty list and zero total, and no metadata
            // lookups are made.
            if (CollectionUtils.isEmpty(strategyMonitorRuleList)) {
                return new PageInfo<>();
            }
            // Metric ids referenced directly by rules whose type is not 6. Joint rules carry no
            // usable metric of their own, so their metrics are reached through their member rules
            // below.
            List<Long> singleRuleMetricIds = strategyMonitorRuleList.stream().filter(monitorRuleView -> !monitorRuleView.getRuleType().equals(6))
                .map(MonitorRuleView::getMetricId).collect(Collectors.toList());
            // Maps each type-6 rule id to its parsed config. Collectors.toMap throws on a repeated
            // key, so rule ids in the mapper result must be unique.
            Map<Long,MonitorConfig> singleRuleValueMap = strategyMonitorRuleList.stream()
                    .filter(monitorRuleView -> monitorRuleView.getRuleType().equals(6))
                    .collect(Collectors.toMap(MonitorRuleView::getId,MonitorRuleView::getMonitorConfig));
            Map<Long,List<Long>> jointRuleMap = Maps.newHashMap();
            // Configs of the type-6 rules. They are only used to collect the member rule ids of
            // all joint rules in one list.
            List<MonitorConfig> jointRuleValue = strategyMonitorRuleList.stream().filter(monitorRuleView -> monitorRuleView.getRuleType().equals(6))
                .map(MonitorRuleView::getMonitorConfig).collect(Collectors.toList());
            List<Long> jointRuleMetricIds = Lists.newArrayList();
            Map<Long,Long> jointSingleRuleIdMetricMap = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(jointRuleValue)) {
                // Flattens every joint config's member list into one list, using a single
                // ArrayList as the reduce identity and accumulator. This works because the stream
                // is sequential. Members [11,12] and [12,13] give [11,12,12,13].
                List<MonitorJointRuleConfig> ruleValue = jointRuleValue.stream().map(MonitorConfig::getRuleValue).reduce(new ArrayList(), (all, item) -> {
                    all.addAll(item);
                    return all;
                });
                // A repeated member id only repeats a value in the IN list below, which does not
                // change the rows matched.
                List<Long> jointRuleIds = ruleValue.stream().map(MonitorJointRuleConfig::getRuleId).collect(Collectors.toList());
                // Keeps each joint rule's own member ids in config order, so the loop below can
                // build that rule's view list.
                singleRuleValueMap.forEach((k,v)->{
                    List<Long> jointRuleId = v.getRuleValue().stream().map(MonitorJointRuleConfig::getRuleId).collect(Collectors.toList());
                    jointRuleMap.put(k,jointRuleId);
                });
                // One query for all member rules, selecting only id and metricId. The single orIn
                // condition acts as id IN (...). There is no isDeleted or account condition, so
                // soft-deleted members are resolved too.
                Example example = new Example(MonitorRuleEntity.class);
                Example.Criteria criteria = example.createCriteria();
                criteria.orIn("id", jointRuleIds);
                example.selectProperties("metricId");
                example.selectProperties("id");
                List<MonitorRuleEntity>  monitorRuleList = monitorRuleMapper.selectByExample(example);
                if(CollectionUtils.isNotEmpty(monitorRuleList)){
                    jointRuleMetricIds = monitorRuleList.stream().map(MonitorRuleEntity::getMetricId).collect(Collectors.toList());;
                    // Member rule id to metric id, used to find each member's metadata. Duplicate
                    // ids would make toMap throw, but primary keys from one query do not repeat.
                    jointSingleRuleIdMetricMap = monitorRuleList.stream().collect(Collectors.toMap(MonitorRuleEntity::getId,MonitorRuleEntity::getMetricId));
                }
            }
            // jointRuleMetricIds holds member metric ids, or an empty list when there are no joint
            // rules. Direct metric ids are appended so that distinct() yields one account-scoped
            // metadata query for everything.
            if(CollectionUtils.isNotEmpty(singleRuleMetricIds)){
                jointRuleMetricIds.addAll(singleRuleMetricIds);
            }
            List<Long> allMetricIds = jointRuleMetricIds.stream().distinct().collect(Collectors.toList());
            List<Metadata> metadataList = metadataMapper.getMetricMetadataInfoByIdList(accountId, allMetricIds);
            // Keyed by metadata id. Metric ids with no metadata row are simply absent, and lookups
            // for them return null.
            Map<Long, Metadata> metadataMap = metadataList.stream().collect(Collectors.toMap(Metadata::getId, metadata -> metadata));
            List<MonitorRuleView> strategyMonitorRuleResultList = Lists.newArrayList();
            // Both locals are reassigned elsewhere in the method, so they are not effectively
            // final. These final copies let the lambda below capture them.
            final Map<Long,Long> finalJointSingleRuleIdMetricMap = jointSingleRuleIdMetricMap;
            final List<MonitorRuleView> finalStrategyMonitorRuleResultList = strategyMonitorRuleResultList;
            // Types of the non-joint rules in this strategy, used to label joint members. A member
            // rule outside this strategy's list gets a null type.
            Map<Long,Integer> singleRuleTypeMap = strategyMonitorRuleList.stream().filter(monitorRuleView -> !monitorRuleView.getRuleType().equals(6))
                    .collect(Collectors.toMap(MonitorRuleView::getId,MonitorRuleView::getRuleType));
            strategyMonitorRuleList.forEach(strategyMonitorRule -> {
                Long ruleId = strategyMonitorRule.getId();
                Integer ruleType = strategyMonitorRule.getRuleType();
                // Joint branch. The view list and the searchable name are rebuilt from the
                // members, so a joint rule is found by the name filter when any member metric name
                // contains the search text.
                if(strategyMonitorRule.getRuleType().equals(6) && MapUtils.isNotEmpty(jointRuleMap)){
                    List<Long> jointSingleRuleIds = jointRuleMap.get(ruleId);
                    // Member metric names are concatenated with no separator, for example "cpu"
                    // then "mem" gives "cpumem". An AtomicReference is used because a lambda
                    // cannot reassign a local String.
                    AtomicReference<String> searchName=new AtomicReference<>("");
                    List<JointRuleMetricView> jointRuleViewList  = Lists.newArrayList();
                    jointRuleViewList.clear();
                    jointSingleRuleIds.forEach(jointSingleRuleId ->{
                        Long jointSingleRuleIdMetricId = finalJointSingleRuleIdMetricMap.get(jointSingleRuleId);
                        Metadata  metadata1 = metadataMap.get(jointSingleRuleIdMetricId);
                        // Every member gets an entry, even when its metric metadata is missing. In
                        // that case the setters are skipped and the entry carries no metric
                        // fields.
                        jointRuleViewList.add(JointRuleMetricView.build(obj -> {
                            if (ObjectUtils.isNotEmpty(metadata1)) {
                                obj.setRuleType(singleRuleTypeMap.get(jointSingleRuleId));
                                obj.setMetricCode(metadata1.getMetricCode());
                                obj.setMetricName(metadata1.getMetricName());
                                searchName.set(searchName.get()+metadata1.getMetricName());
                            }
                        }));
                    });
                    strategyMonitorRule.setJointRuleViewList(jointRuleViewList);
                    strategyMonitorRule.setMetricName(searchName.get());
                }else{
                    // Non-joint branch. Name, code and type come from the rule's own metric. When
                    // no metadata is found, the mapper's values are left unchanged.
                    Long singleRuleMetricId = strategyMonitorRule.getMetricId();
                    Metadata  metadata = metadataMap.get(singleRuleMetricId);
                    if (ObjectUtils.isNotEmpty(metadata)) {
                        strategyMonitorRule.setMetricName(metadata.getMetricName());
                        strategyMonitorRule.setMetricCode(metadata.getMetricCode());
                        strategyMonitorRule.setMetricType(String.valueOf(metadata.getMetricType()));
                    }
                }
                finalStrategyMonitorRuleResultList.add(strategyMonitorRule);
            });
            // Total stays 0 and the page stays empty when no rules were resolved.
            long total = 0;
            List<MonitorRuleView> resultMonitorRuleList = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(strategyMonitorRuleResultList)) {
                String paramSearch = metricName;
                if (StringUtils.isNotEmpty(paramSearch)){
                    // Filters on the resolved names, so for joint rules the concatenated member
                    // names are searched. Searching "mem" keeps a joint rule named "cpumem".
                    resultMonitorRuleList = strategyMonitorRuleResultList.stream().filter(monitorRuleView -> monitorRuleView.getMetricName().contains(paramSearch)).collect(Collectors.toList());
                    strategyMonitorRuleResultList = resultMonitorRuleList;
                }
                // The total is taken after filtering but before slicing, so clients see the full
                // filtered size.
                total = strategyMonitorRuleResultList.size();
                PageUtils pageUtils = new PageUtils(pageNum, pageSize, strategyMonitorRuleResultList.size());
                // PageUtils is given the filtered list size, and listSplit returns only the
                // requested page of that list.
                resultMonitorRuleList = pageUtils.listSplit(strategyMonitorRuleResultList);
            }
            // The PageInfo is built from the already-sliced list, which would make it report only
            // one page's size. That is why the total is overwritten with the filtered count.
            PageInfo resultPage = new PageInfo(resultMonitorRuleList);
            resultPage.setTotal(total);
            return resultPage;
        } catch (Exception e) {
            log.error("listMonitorRuleOfPage error{}", e);
            throw new BaseException(e);
        }
    }

	/**
	 * Inserts a non-joint rule and then syncs it outward. The order is: fill the entity (interval,
	 * audit fields, defaults, strategy statuses), insert it, queue an algorithm task for
	 * algorithm-type rules, then write the Redis cache entry. rollbackFor = Exception.class makes
	 * checked exceptions roll back the insert as well.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
    public MonitorRule insertMonitorRule(long accountId, long userId,
                                          MonitorRule monitorRule) {
        MonitorRuleEntity entity = new MonitorRuleEntity();
        try {
            // The metric metadata is account-scoped and may be null. If it is null, building the
            // cache entry fails inside updateMonitorRuleCache's own catch, so only a log line
            // results and the insert stands.
            Metadata metadata = new Metadata();
            metadata.setId(monitorRule.getMetricId());
            metadata.setAccountId(accountId);

            Metadata metricMetadata = metadataMapper.getMetricMetadataInfoById(metadata);

            // Copies same-named properties from the request. Every setter after this overrides the
            // copied values.
            BeanUtils.copyProperties(monitorRule, entity);
            // Smallest aggregation interval among the rule's metric and, for RELEVANT rules, the
            // related metric. It is null when the lookup or parsing fails.
            String minInterval = this.getMinInterval(monitorRule);
            entity.setAlertInterval(minInterval);
            entity.setAccountId(accountId);
            entity.setCreationUserId(userId);
            entity.setCreationTime(new Date());
            entity.setModifiedUserId(userId);
            entity.setModifiedTime(new Date());
            if(MonitorRuleTypeEnum.ALGORITHM.getType() == entity.getRuleType()){
                entity.setNotifyStatus(0);
            }

            entity.setNotifyStatus(0);
            // New rules start with message sending on and joint config status NORMAL.
            entity.setMessageSend(MonitorRuleMessageSendEnum.SEND.getValue());
            entity.setJointConfigStatus(JointRuleConfigStatusEnum.NORMAL.getValue());
            // The strategy must exist. A null result throws on getStatus, and the whole insert is
            // rolled back through the catch below.
            MonitorStrategy monitorStrategy = monitorStrategyMapper.getMonitorStrategyInfoById(monitorRule.getMonitorStrategyId());
            entity.setRunStatus(monitorStrategy.getStatus());
            entity.setHealthRunStatus(monitorStrategy.getHealthRunStatus());
            // The strategy's statuses and the message flag are also written onto the request
            // object, because that object is returned and feeds the cache entry.
            monitorRule.setRunStatus(monitorStrategy.getStatus());
            monitorRule.setHealthRunStatus(monitorStrategy.getHealthRunStatus());
            monitorRule.setMessageSend(entity.getMessageSend());

            String alertTemplateContent = monitorRule.getAlertTemplateContent();
            entity.setAlertTemplateContent(alertTemplateContent);

            String recoverTemplateContent = monitorRule.getRecoverTemplateContent();
            entity.setRecoverTemplateContent(recoverTemplateContent);

            entity.setTemplateType(monitorRule.getTemplateType());

            // entity.getId() is read after the insert for the task and the cache key, so the
            // mapper must fill in the generated id.
            monitorRuleMapper.insert(entity);

            // Algorithm rules pick a task action from two flags. Running with the old algorithm
            // gives SAVE. Running with the new algorithm gives STATUS_UPDATE. Not running with the
            // old algorithm gives SAVE_OFF. Not running with the new algorithm sends nothing and
            // only logs. The running check here is made on the request object.
            if(MonitorRuleTypeEnum.ALGORITHM.getType() == entity.getRuleType()) {
                monitorRule.setId(entity.getId());
                if (monitorRule.needAlgorithmRunning()){
                    if (entity.isOldAlgorithm()){
                        algorithmTaskService.addAlgorithmTaskService(accountId, userId, entity, monitorStrategy, metricMetadata, InvokeAlgorithmMethodEnum.SAVE);
                    }else{
                        algorithmTaskService.addAlgorithmTaskService(accountId, userId, entity, monitorStrategy, metricMetadata, InvokeAlgorithmMethodEnum.STATUS_UPDATE);
                    }
                } else {
                    if (entity.isOldAlgorithm()){
                        algorithmTaskService.addAlgorithmTaskService(accountId, userId, entity, monitorStrategy, metricMetadata, InvokeAlgorithmMethodEnum.SAVE_OFF);
                    }else{
                        log.info("The rule is not synchronized to the algorithm when the decision and health calculation are closed at the same time");
                    }
                }
            }
            // The cache is written last, so it reflects the stored rule together with the strategy
            // statuses copied above.
            this.updateMonitorRuleCache(entity.getId(), accountId, monitorRule, monitorStrategy, metricMetadata);
            return monitorRule;
        } catch (Exception e) {
            log.error("MonitorRuleService insertMonitorRule fail, error is ", e);
            throw new BaseException(e);
        }
    }

	@Override
    public MonitorRule updateMonitorRule(long accountId, long userId,
                                          MonitorRule monitorRule) {
        MonitorRuleEntity entity = new MonitorRuleEntity();
        try {
            // The stored row is read before the update. Its rule type and algorithm flag decide
            // whether the old task gets a DELETE.
            MonitorRuleEntity monitorRuleEntity = monitorRuleMapper.selectByPrimaryKey(monitorRule.getId());
            if (null == monitorRuleEntity) {
                return null;
            }
            Metadata metadata = new Metadata();
            metadata.setId(monitorRule.getMetricId());
            metadata.setAccountId(accountId);
            Metadata metricMetadata = metadataMapper.getMetricMetadataInfoById(metadata);

            // This is an alias of the freshly loaded row, not a copy. The request is written into
            // the separate entity object, so the stored values stay untouched for the comparisons
            // below.
            MonitorRuleEntity previousMonitorRuleEntity = monitorRuleEntity;
            BeanUtils.copyProperties(monitorRule, entity);
            String minInterval = this.getMinInterval(monitorRule);
            entity.setAlertInterval(minInterval);
            entity.setAccountId(accountId);
            entity.setModifiedUserId(userId);
            entity.setModifiedTime(new Date());

            // The strategy comes from the request's monitorStrategyId. Its statuses go onto the
            // entity and the returned object, and through that object into the cache entry.
            MonitorStrategy monitorStrategy = monitorStrategyMapper.getMonitorStrategyInfoById(monitorRule.getMonitorStrategyId());
            entity.setRunStatus(monitorStrategy.getStatus());
            monitorRule.setRunStatus(monitorStrategy.getStatus());
            monitorRule.setHealthRunStatus(monitorStrategy.getHealthRunStatus());
            // the cache entry carries the stored switch when the request leaves it out
            monitorRule.setMessageSend(ObjectUtils.defaultIfNull(monitorRule.getMessageSend(), monitorRuleEntity.getMessageSend()));
            // Templates and templateType are re-applied only when the request has non-empty text.
            // Both null and "" are skipped by these checks.
            String alertTemplateContent = monitorRule.getAlertTemplateContent();
            if (null != alertTemplateContent && !"".equals(monitorRule.getAlertTemplateContent())) {
                entity.setTemplateType(monitorRule.getTemplateType());
                entity.setAlertTemplateContent(monitorRule.getAlertTemplateContent());
            }

            String recoverTemplateContent = monitorRule.getRecoverTemplateContent();
            if (null != recoverTemplateContent && !"".equals(monitorRule.getRecoverTemplateContent())) {
                entity.setTemplateType(monitorRule.getTemplateType());
                entity.setRecoverTemplateContent(recoverTemplateContent);
            }

            // The row is updated before any task is queued. A failure in task dispatch is logged
            // and rethrown as BaseException.
            monitorRuleMapper.updateMonitorRule(entity);
            // The new rule is an algorithm rule and the strategy runs it. If the new rule uses the
            // old algorithm, an old algorithm task is deleted before SAVE. If it uses the new
            // algorithm, a previous old-algorithm rule gets DELETE then SAVE, and any other
            // previous rule gets SAVE_UPDATE.
            if (MonitorRuleTypeEnum.ALGORITHM.getType()==entity.getRuleType() && monitorStrategy.needAlgorithmRunning()) {
                if (entity.isOldAlgorithm()){
                    if (MonitorRuleTypeEnum.ALGORITHM.getType()==previousMonitorRuleEntity.getRuleType()){
                        algorithmTaskService.addAlgorithmTaskService(accountId, userId, previousMonitorRuleEntity, monitorStrategy, metricMetadata, InvokeAlgorithmMethodEnum.DELETE);
                        algorithmTaskService.addAlgorithmTaskService(accountId, userId, entity, monitorStrategy, metricMetadata, InvokeAlgorithmMethodEnum.SAVE);
                    }else{
                        algorithmTaskService.addAlgorithmTaskService(accountId, userId, entity, monitorStrategy, metricMetadata, InvokeAlgorithmMethodEnum.SAVE);
                    }
                }else{
                    if (MonitorRuleTypeEnum.ALGORITHM.getType()==previousMonitorRuleEntity.getRuleType()){
                        if (previousMonitorRuleEntity.isOldAlgorithm()){
                            algorithmTaskService.addAlgorithmTaskService(accountId, userId, previousMonitorRuleEntity, monitorStrategy, metricMetadata, InvokeAlgorithmMethodEnum.DELETE);
                            algorithmTaskService.addAlgorithmTaskService(accountId, userId, entity, monitorStrategy, metricMetadata, InvokeAlgorithmMethodEnum.SAVE);
                        }else{
                            algorithmTaskService.addAlgorithmTaskService(accountId, userId, entity, monitorStrategy, metricMetadata, InvokeAlgorithmMethodEnum.SAVE_UPDATE);
                        }
                    }else{
                        algorithmTaskService.addAlgorithmTaskService(accountId, userId, entity, monitorStrategy, metricMetadata, InvokeAlgorithmMethodEnum.SAVE_UPDATE);
                    }
                }
            } else if (MonitorRuleTypeEnum.ALGORITHM.getType()==entity.getRuleType() && !monitorStrategy.needAlgorithmRunning()){
                if (entity.isOldAlgorithm()){
                    if (MonitorRuleTypeEnum.ALGORITHM.getType()==previousMonitorRuleEntity.getRuleType()){
                        algorithmTaskService.addAlgorithmTaskService(accountId, userId, previousMonitorRuleEntity, monitorStrategy, metricMetadata, InvokeAlgorithmMethodEnum.DELETE);
                        algorithmTaskService.addAlgorithmTaskService(accountId, userId, entity, monitorStrategy, metricMetadata, InvokeAlgorithmMethodEnum.SAVE_OFF);
                    }else{
                        algorithmTaskService.addAlgorithmTaskService(accountId, userId, entity, monitorStrategy, metricMetadata, InvokeAlgorithmMethodEnum.SAVE_OFF);
                    }
                }else{
                    if (MonitorRuleTypeEnum.ALGORITHM.getType()==previousMonitorRuleEntity.getRuleType()){
                        if (previousMonitorRuleEntity.isOldAlgorithm()){
                            algorithmTaskService.addAlgorithmTaskService(accountId, userId, previousMonitorRuleEntity, monitorStrategy, metricMetadata, InvokeAlgorithmMethodEnum.DELETE);
                            algorithmTaskService.addAlgorithmTaskService(accountId, userId, entity, monitorStrategy, metricMetadata, InvokeAlgorithmMethodEnum.SAVE_OFF);
                        }else{
                            log.info("The new algorithm does not send tasks when it is not started");
                        }
                    }else{
                        algorithmTaskService.addAlgorithmTaskService(accountId, userId, entity, monitorStrategy, metricMetadata, InvokeAlgorithmMethodEnum.SAVE_UPDATE);
                    }
                }
            } else{
                if(MonitorRuleTypeEnum.ALGORITHM.getType()==previousMonitorRuleEntity.getRuleType()){
                    algorithmTaskService.addAlgorithmTaskService(accountId, userId, previousMonitorRuleEntity, monitorStrategy, metricMetadata, InvokeAlgorithmMethodEnum.DELETE);
                }
            }
            // The cache key is the request's id, which was copied onto the entity. Cache failures
            // are swallowed, so the update still returns normally.
            updateMonitorRuleCache(entity.getId(), accountId, monitorRule, monitorStrategy, metricMetadata);
            return monitorRule;
        } catch (Exception e) {
            log.error("MonitorRuleService updateMonitorRule fail, error is ", e);
            throw new BaseException(e);
        }
    }

    /**
     * Removes a deleted non-joint rule from every type-6 rule in the same strategy. The id is
     * taken out of each config member list and each alert level's condition list. Three outcomes
     * follow. Members [11,12,13] minus 12 leave [11,13], which is in range, so the interval is
     * recomputed. Members [11,12] minus 12 leave [11], so the rule is marked ABNORMAL. Members
     * [12] leave nothing, so no update is written.
     */
    private void singleRuleChangeCheck(MonitorRuleEntity monitorRuleEntity){
        Long currentRuleId = monitorRuleEntity.getId();
        Example exampleCheck = new Example(MonitorRuleEntity.class);
        Example.Criteria criteriaCheck = exampleCheck.createCriteria();
        // No isDeleted condition, so soft-deleted joint rules in the strategy are pruned as well.
        criteriaCheck.andEqualTo("ruleType", 6);
        criteriaCheck.andEqualTo("monitorStrategyId",monitorRuleEntity.getMonitorStrategyId());
        List<MonitorRuleEntity> monitorRuleAllList = monitorRuleMapper.selectByExample(exampleCheck);
        if (CollectionUtils.isNotEmpty(monitorRuleAllList)) {
            monitorRuleAllList.forEach(obj -> {
                // The config is parsed with fastjson. oldRuleIds is a new list built from it, so
                // changing that list does not change ruleValue1.
                MonitorConfig monitorConfig = JSON.parseObject(obj.getConfig(), MonitorConfig.class);
                List<MonitorJointRuleConfig> ruleValue1 = monitorConfig.getRuleValue();
                if(CollectionUtils.isNotEmpty(ruleValue1)){
                    List<Long> oldRuleIds = ruleValue1.stream().map(MonitorJointRuleConfig::getRuleId).collect(Collectors.toList());
                    if(CollectionUtils.isNotEmpty(oldRuleIds) && oldRuleIds.contains(currentRuleId)){
                        // currentRuleId is a Long, so this calls remove(Object) and drops the
                        // first equal element. It does not remove by index.
                        oldRuleIds.remove(currentRuleId);
                        if(CollectionUtils.isNotEmpty(oldRuleIds)){
                            MonitorRuleEntity entityUpdate = new MonitorRuleEntity();
                            entityUpdate.setId(obj.getId());
                            entityUpdate.setAccountId(obj.getAccountId());
                            // Matches are collected first and removed afterwards, because removing
                            // from a list inside its own forEach throws
                            // ConcurrentModificationException.
                            List<MonitorJointRuleConfig> removeList = Lists.newArrayList();
                            ruleValue1.forEach(ruleValue -> {
                                if(ruleValue.getRuleId().equals(currentRuleId)){
                                    removeList.add(ruleValue);
                                }
                            });
                            ruleValue1.removeAll(removeList);
                            monitorConfig.setRuleValue(ruleValue1);
                            String config = JSON.toJSONString(monitorConfig);
                            entityUpdate.setConfig(config);
                            // The condition JSON holds per-alert-level member lists. Each level
                            // drops every entry for the deleted rule, so config and condition stay
                            // in step.
                            MetricCondition monitorCondition = JSON.parseObject(obj.getCondition(), MetricCondition.class);
                            List<MonitorAlertLevel> monitorAlertLevelList = monitorCondition.getMonitorAlertLevelList();
                            monitorAlertLevelList.forEach(monitorAlertLevel -> {
                                List<JointRuleCondition> jointRuleConditionList = monitorAlertLevel.getRuleValue();
                                List<JointRuleCondition> jointRuleConditionRemoveList = Lists.newArrayList();
                                jointRuleConditionList.forEach(monitorJointRuleCondition -> {
                                    if (monitorJointRuleCondition.getRuleId().equals(currentRuleId)) {
                                        jointRuleConditionRemoveList.add(monitorJointRuleCondition);
                                    }
                                });
                                jointRuleConditionList.removeAll(jointRuleConditionRemoveList);
                                monitorAlertLevel.setRuleValue(jointRuleConditionList);
                            });
                            monitorCondition.setMonitorAlertLevelList(monitorAlertLevelList);
                            entityUpdate.setCondition(JSON.toJSONString(monitorCondition));
                            // rangeInDefined(n, 2, 5) is true only for 2 ≤ n ≤ 5. The same bounds
                            // are enforced when joint rules are created or updated.
                            if(!rangeInDefined(oldRuleIds.size(), 2, 5)){
                                entityUpdate.setJointConfigStatus(JointRuleConfigStatusEnum.ABNORMAL.getValue());
                            }else{
                                // Recomputes the joint rule's alert interval from the remaining
                                // members' metrics. The metadata lookup uses the deleted rule's
                                // account.
                                List<Long> ruleIds = ruleValue1.stream().map(MonitorJointRuleConfig::getRuleId).collect(Collectors.toList());
                                Example example = new Example(MonitorRuleEntity.class);
                                Example.Criteria criteria2 = example.createCriteria();
                                criteria2.orIn("id", ruleIds);
                                example.selectProperties("metricId");
                                example.selectProperties("id");
                                List<MonitorRuleEntity> monitorRuleList = monitorRuleMapper.selectByExample(example);
                                List<Long> metricIds = monitorRuleList.stream().map(MonitorRuleEntity::getMetricId).collect(Collectors.toList());
                                List<Metadata> metadataList = metadataMapper.getMetricMetadataInfoByIdList(monitorRuleEntity.getAccountId(), metricIds);
                                entityUpdate.setAlertInterval(this.getMinIntervalByMetadataList(metadataList));
                            }
                            // Partial update holding id, account, config, condition, and either
                            // the ABNORMAL status or the new interval.
                            monitorRuleMapper.updateMonitorRule(entityUpdate);
                        }
                    }
                }
            });
        }
    }

    /**
     * Soft-deletes a rule by setting isDeleted, then cleans up the algorithm task, the cache and
     * any joint rules that reference it. Returns the mapper's affected count, or 0 when the id is
     * unknown.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public long deleteMonitorRule(long accountId, long userId, Long id) {
        try {
            MonitorRuleEntity monitorRuleEntity = monitorRuleMapper.selectByPrimaryKey(id);
            if (monitorRuleEntity == null) {
                return 0L;
            }
            MonitorRuleEntity entity = new MonitorRuleEntity();
            entity.setIsDeleted(DeletedEnum.deleted.getValue());
            entity.setId(id);
            entity.setAccountId(accountId);
            entity.setModifiedUserId(userId);
            entity.setModifiedTime(new Date());
            // The rule is looked up by primary key alone, while the delete entity carries
            // accountId. The count returned is whatever the mapper reports for that entity.
            long l = monitorRuleMapper.deleteMonitorRule(entity);

            // Only algorithm rules need a task DELETE. It is built from the stored row, so the
            // task is matched with the values it was created with.
            if(MonitorRuleTypeEnum.ALGORITHM.getType() == monitorRuleEntity.getRuleType()){
                Metadata metadata = new Metadata();
                metadata.setId(monitorRuleEntity.getMetricId());
                metadata.setAccountId(accountId);
                Metadata metricMetadataInfoById = metadataMapper.getMetricMetadataInfoById(metadata);

                MonitorStrategy monitorStrategy = monitorStrategyMapper.getMonitorStrategyInfoById(monitorRuleEntity.getMonitorStrategyId());
                algorithmTaskService.addAlgorithmTaskService(accountId, userId, monitorRuleEntity, monitorStrategy, metricMetadataInfoById, InvokeAlgorithmMethodEnum.DELETE);
            }
            // Rules live in the Redis hash "m_rule". The entry is removed there and the
            // local cache for that key is invalidated so readers reload. For a non-joint rule,
            // joint rules referencing this one are then pruned.
            redisUtil.hdel("m_rule", id.toString());
            caffeineRedisCache.invalidate("m_rule");
            if(MonitorRuleTypeEnum.JOINT.getType() != monitorRuleEntity.getRuleType()){
                singleRuleChangeCheck(monitorRuleEntity);
            }
            return l;
        } catch (Exception e) {
            log.error("MonitorRuleService deleteMonitorRule fail, error is ", e);
            throw new BaseException(e);
        }
    }

    /**
     * Account-scoped lookup by rule id. Failures are logged and rethrown wrapped in BaseException.
     */
    @Override
    public MonitorRule getMonitorRuleById(long accountId, Long id) {
        try {
            MonitorRule monitorRule = monitorRuleMapper.getMonitorRuleById(id, accountId);
            return monitorRule;
        } catch (Exception e) {
            log.error("MonitorRuleService getMonitorRuleById fail, error is ", e);
            throw new BaseException(e);
        }
    }

    /**
     * Lookup by metric id within the account. The mapper decides which rule is returned when a
     * metric has several.
     */
    @Override
    public MonitorRule getMonitorRuleByMetricId(long accountId, long metricId) {
        try {
            MonitorRuleEntity monitorRuleEntity = new MonitorRuleEntity();
            monitorRuleEntity.setMetricId(metricId);
            monitorRuleEntity.setAccountId(accountId);
            MonitorRule monitorRule = monitorRuleMapper.getMonitorRuleByMetricId(monitorRuleEntity);
            return monitorRule;
        } catch (Exception e) {
            log.error("MonitorRuleService getMonitorRuleById fail, error is ", e);
            throw new BaseException(e);
        }
    }

	/**
	 * Pages a model's metric metadata and enriches each metric. Dimension keys are taken from
	 * recent raw-metric tags, and each metric is linked to a rule id plus a flag telling whether
	 * one of its rules belongs to strategyId.
	 */
	@Override
	public PageInfo<MetricSummaryView> getMetricList(long accountId, Integer pageNum, Integer pageSize, String metricName, String modelId, Long strategyId) {
		try {
            List<MetricSummaryView> metricSummaries = Lists.newArrayList();
            Example example = new Example(MonitorRuleEntity.class);
            Example.Criteria criteria = example.createCriteria();
            criteria.andEqualTo("accountId", accountId);
            criteria.andEqualTo("isDeleted",  DeletedEnum.not_delelted.getValue());
            example.selectProperties("metricId");
            example.selectProperties("monitorStrategyId");
            example.selectProperties("id");
            List<MonitorRuleEntity> monitorRuleEntityList = monitorRuleMapper.selectByExample(example);
            // Despite the name, the values are rule ids (entity.getId()). When a metric has
            // several rules, the last one returned by the query wins.
            Map<Long,Long> metricId2MonitorStrategy = new HashMap<Long, Long>();
            if(CollectionUtils.isNotEmpty(monitorRuleEntityList)){
                monitorRuleEntityList.stream().forEach(entity -> {
                    metricId2MonitorStrategy.put(entity.getMetricId(),entity.getId());
                });
            }
            // The same mapping restricted to rules of strategyId. A null strategyId matches
            // nothing, because equals is called on the stored strategy id.
            Map<Long,Long> metricId2MonitorStrategyRep = new HashMap<Long, Long>();
            if(CollectionUtils.isNotEmpty(monitorRuleEntityList)){
                monitorRuleEntityList.stream().filter(itemRep -> itemRep.getMonitorStrategyId().equals(strategyId))
                        .forEach(entityRep -> {
                    metricId2MonitorStrategyRep.put(entityRep.getMetricId(),entityRep.getId());
                });
            }

            example = new Example(Metadata.class);
            criteria = example.createCriteria();
            if (StringUtils.isNotEmpty(metricName)) {
                // andLike receives the text as given, with no wildcards added here, so callers
                // must include their own % to get partial matches.
                criteria.andLike("metricName", metricName);
            }
            criteria.andEqualTo("accountId", accountId);
            criteria.andEqualTo("metricModel", modelId);
            criteria.andEqualTo("isDeleted", DeletedEnum.not_delelted.getValue());
            if (pageNum != null && pageSize != null) {
                // PageHelper.startPage pages only the next mapper query, the metadata select
                // below. When either argument is null, all matching metadata is returned.
                PageHelper.startPage(pageNum, pageSize);
            }
            List<Metadata> metadata = metadataMapper.selectByExample(example);
            // Only the metrics on this page are sent to the tag query, which keeps the ClickHouse
            // lookup bounded by page size.
            List<String> metaMetricCodes = metadata.stream().map(Metadata::getMetricCode).collect(Collectors.toList());

            MetaDataDimensionQuery metaDataDimensionQuery = new MetaDataDimensionQuery();
            metaDataDimensionQuery.setEndTime(System.currentTimeMillis());
            metaDataDimensionQuery.setModelId(modelId);
            metaDataDimensionQuery.setMetricKeys(metaMetricCodes);
            // Start time is end minus timewindow seconds in milliseconds. With the default 86400
            // that is end − 86,400,000.
            metaDataDimensionQuery.setStartTime(metaDataDimensionQuery.getEndTime() - TimeUnit.MILLISECONDS.convert(timewindow, TimeUnit.SECONDS));
            List<OriginalMetricMetadata> dataSourceMetricTags = originalMetadataMapper.getMetricTagsByMetricKeys(metaDataDimensionQuery);
            Map<String, List<OriginalMetricMetadata>> metricKeyTagsMap = dataSourceMetricTags.stream().collect(Collectors.groupingBy(OriginalMetricMetadata::getMetricKey));
            if (CollectionUtils.isNotEmpty(metadata)) {
                metadata.stream().forEach(m -> {
                    MetricSummaryView metricSummaryView = new MetricSummaryView();
                    BeanUtils.copyProperties(m, metricSummaryView);
                    // A malformed tag string only loses the dimension config for this metric. The
                    // error is logged and the summary is still added.
                    try {
                        // These defaults remain when no tags were found, so such metrics report a
                        // null dimension config and an empty config string.
                        metricSummaryView.setDimensionConfig(null);
                        metricSummaryView.setDimensionConfigStr("");
                        DimensionConfig dimensionConfig = new DimensionConfig();
                        Set<String> dimensions = Sets.newHashSet();
                        if (CollectionUtils.isNotEmpty(metricKeyTagsMap.get(m.getMetricCode()))) {
                            List<String> metricTags = metricKeyTagsMap.get(m.getMetricCode()).stream().map(OriginalMetricMetadata::getMetricTags).collect(Collectors.toList());
                            for (String metricTag : metricTags) {
                                if (org.apache.commons.lang.StringUtils.isNotEmpty(metricTag)) {
                                    Map parse = JsonMapperUtils.parse(metricTag, Map.class);
                                    if (MapUtils.isNotEmpty(parse)) {
                                        // Dimension names are the union of JSON keys over all tag
                                        // rows. {"host":…} and {"host":…,"disk":…} give {host,
                                        // disk}. The HashSet means the order of the dimensions
                                        // list is not fixed.
                                        dimensions.addAll(parse.keySet());
                                    }
                                }
                            }
                            dimensionConfig.setDimensions(Lists.newArrayList(dimensions));
                            metricSummaryView.setDimensionConfig(dimensionConfig);
                        }
                    } catch (Exception e) {
                        log.error("dimensionConfig Serialization failed", e);
                    }
                    metricSummaryView.setMetricId(m.getId());
                    metricSummaryView.setMetricDataSourceId(m.getDataSourceId());
                    // The replication flag is set only for metrics that have some rule. It is true
                    // when one of that metric's rules is in strategyId. Metrics with no rule leave
                    // both fields unset.
                    Long monitorRuleId = metricId2MonitorStrategy.get(m.getId());
                    if(null!=monitorRuleId){
                        metricSummaryView.setMonitorRuleId(monitorRuleId);
                        Long strategyIdRep = metricId2MonitorStrategyRep.get(m.getId());
                        if(null!=strategyIdRep){
                            metricSummaryView.setReplication(true);
                        }else{
                            metricSummaryView.setReplication(false);
                        }
                    }
                    metricSummaries.add(metricSummaryView);
                });
            }
            PageInfo<MetricSummaryView> pageInfo = new PageInfo<>(metricSummaries);
            // The paged metadata list carries total and page counts, and the summary list does
            // not. Copying everything except "list" gives the result the real paging numbers.
            BeanUtils.copyProperties(new PageInfo<>(metadata), pageInfo, "list");
            return pageInfo;
        } catch (Exception e) {
			log.error("MonitorRuleService getMetricList fail, error is ", e);
			throw new BaseException(e);
		}
	}

    /**
     * All rules of the algorithm type, as selected by the mapper.
     */
    @Override
    public List<MonitorMetricRule> getMonitorMetricAlgorithmRuleList() {
       return monitorRuleMapper.getMonitorMetricRuleList(MonitorRuleTypeEnum.ALGORITHM.getType());
    }


    /**
     * Collects the rule's metric id, plus the related metric id for RELEVANT rules, then returns
     * the interval string with the fewest seconds among their aggregation configs. Any failure,
     * such as an unparsable condition, is logged and gives null.
     */
    private String getMinInterval(MonitorRule monitorRule) {
        String minInterval = null;
        try {
            List<Long> metricIds = Lists.newArrayList();
            Long metricId = monitorRule.getMetricId();
            metricIds.add(metricId);

            if (MonitorRuleTypeEnum.getByType(monitorRule.getRuleType()) == MonitorRuleTypeEnum.RELEVANT) {
                MetricRelevantCondition relevantCondition = JSON.parseObject(monitorRule.getCondition(), MetricRelevantCondition.class);
                Long relevantMetricId = relevantCondition.getRelevantMetricId();
                metricIds.add(relevantMetricId);
            }
            if (metricIds != null) {
                // Only id and aggregationConf are selected, which is all the interval comparison
                // needs.
                Example example = new Example(Metadata.class);
                Example.Criteria criteria = example.createCriteria();
                criteria.orIn("id", metricIds);
                example.selectProperties("aggregationConf");
                example.selectProperties("id");
                List<Metadata> metadataList = metadataMapper.selectByExample(example);

                minInterval = getMinIntervalByMetadataList(metadataList);
            }
        } catch (Exception e) {
            log.error("metricRule update getMinInterval[{}]", e);
        }
        return minInterval;
    }

    /**
     * Maps each metric's interval string to its seconds, sorts the entries ascending by seconds
     * and returns the first key. Intervals A = 300 s and B = 60 s return B. An empty list or a
     * parse failure returns null.
     */
    private String getMinIntervalByMetadataList(List<Metadata> metadataList) {
        String minInterval = null;
        try {
            if (CollectionUtils.isNotEmpty(metadataList)) {
                Map<String, Long> map = new HashMap<>();

                for (Metadata metadata : metadataList) {
                    MetricMetadata metricMetadata = new MetricMetadata();
                    metricMetadata.setId(metadata.getId());
                    metricMetadata.setAggregationConf(metadata.getAggregationConf());

                    Long itemIntervalSecond = metricMetadata.getAggregationConfObject().getIntervalSeconds();
                    String itemMinInterval = metricMetadata.getAggregationConfObject().getInterval();
                    // Keying by the interval string collapses metrics that share an interval,
                    // which does not change the minimum.
                    map.put(itemMinInterval, itemIntervalSecond);
                }

                if (MapUtils.isNotEmpty(map)) {
                    List<Map.Entry<String, Long>> list = new ArrayList<>(map.entrySet());
                    list.sort(Comparator.comparingLong(Map.Entry::getValue));
                    minInterval = list.get(0).getKey();
                }
            }
        } catch (Exception e) {
            log.error("metricRule update getMinIntervalByMetadataList[{}]", e);
        }
        return minInterval;
    }


    /**
     * Returns the targets a rule applies to, based on the metric scope and the strategy scope.
     * When both are MODEL scope, the resource service pages the model's targets directly.
     * Otherwise the model's targets are fetched unpaged, the stored target list for the metric,
     * the strategy or both is paged, and only model targets whose names fall in that page are
     * kept. A null query, missing metadata or a missing strategy gives an empty PageInfo.
     */
    @Override
    public PageInfo<Target> getTargets(long accountId, TargetQuery targetQuery) {
        PageInfo<Target> targetPageInfo = new PageInfo<>();
        try {
            if (targetQuery == null) {
                return targetPageInfo;
            }
            long metricId = targetQuery.getMetricId();
            long strategyId = targetQuery.getStrategyId();
            int pageNum = targetQuery.getPageNum();
            int pageSize = targetQuery.getPageSize();

            Metadata metadata = new Metadata();
            metadata.setId(metricId);
            metadata.setAccountId(accountId);
            MonitorStrategy monitorStrategy = monitorStrategyService.getMonitorStrategyById(accountId, strategyId);
            Metadata metricMetadataInfoById = metadataMapper.getMetricMetadataInfoById(metadata);
            List<Target> targets = Lists.newArrayList();

            if (null != metricMetadataInfoById && monitorStrategy != null) {
                boolean metricIsMode = ScopeEnum.MODEL.getValue() == metricMetadataInfoById.getMetricScope();
                boolean strategyIsMode = ScopeEnum.MODEL.getValue() == monitorStrategy.getStrategyScope();
                if (metricIsMode && strategyIsMode) {
                    targetPageInfo = resourceService.getTargets(accountId, targetQuery.getModelId(), pageNum, pageSize, targetQuery.getConditions(), null);
                } else if (metricIsMode && !strategyIsMode) {
                    targetPageInfo = resourceService.getTargets(accountId, targetQuery.getModelId(), null, null, targetQuery.getConditions(), null);
                    // startPage is placed after the resource call and right before the mapper
                    // query, so only targetMetricMapper's select is paged.
                    PageHelper.startPage(pageNum, pageSize);
                    targets = targetMetricMapper.selectStrategyTarget(strategyId);
                    List<String> targetNames = targets.stream().map(Target::getTargetName).collect(Collectors.toList());
                    // The kept targets follow the resource list's order. Names in the stored page
                    // that are not model targets drop out, so a page can hold fewer than pageSize
                    // items.
                    targets = CollectionUtils.emptyIfNull(targetPageInfo.getList()).stream().filter(target -> targetNames.contains(target.getTargetName())).collect(Collectors.toList());
                } else if (!metricIsMode && strategyIsMode) {
                    targetPageInfo = resourceService.getTargets(accountId, targetQuery.getModelId(), null, null, targetQuery.getConditions(), null);
                    PageHelper.startPage(pageNum, pageSize);
                    targets = targetMetricMapper.selectMetricTarget(metricId);
                    List<String> targetNames = targets.stream().map(Target::getTargetName).collect(Collectors.toList());
                    targets = CollectionUtils.emptyIfNull(targetPageInfo.getList()).stream().filter(target -> targetNames.contains(target.getTargetName())).collect(Collectors.toList());
                } else {
                    targetPageInfo = resourceService.getTargets(accountId, targetQuery.getModelId(), null, null, targetQuery.getConditions(), null);
                    PageHelper.startPage(pageNum, pageSize);
                    targets = targetMetricMapper.selectMetricAndStrategyTarget(metricId, strategyId);
                    List<String> targetNames = targets.stream().map(Target::getTargetName).collect(Collectors.toList());
                    targets = CollectionUtils.emptyIfNull(targetPageInfo.getList()).stream().filter(target -> targetNames.contains(target.getTargetName())).collect(Collectors.toList());
                }
                // In the three mixed or target cases the result is rebuilt from the filtered list,
                // so its total is that list's size, not the stored target count.
                if (!(metricIsMode && strategyIsMode)) {
                    targetPageInfo = new PageInfo<>(targets);
                }
            }

        } catch (Exception e) {
            log.error("MonitorRuleService getTargets fail, error is ", e);
            throw new BaseException(e);
        }
        return targetPageInfo;
    }

    /**
     * Model targets matching the conditions, minus those already assigned to other non-deleted
     * strategies of the same model. Targets of strategyId itself are not counted as taken, so they
     * stay selectable.
     */
    private List<Target> getUnSelectTargets(Map<String, Map<String, Object>> conditions, String modelId, long strategyId,
        long accountId) {
        List<Target> targets = resourceService.getTargets(accountId, modelId, null, null, conditions, null).getList();
        MonitorStrategyListParam param = new MonitorStrategyListParam();
        param.setModelId(modelId);
        param.setIsDeleted(DeletedEnum.not_delelted.getValue());
        param.setAccountId(accountId);
        List<MonitorStrategy> strategyList = monitorStrategyMapper.listTargetMonitorStrategy(param);
        List<String> selectTargetNames =
                strategyList.stream().filter(monitorStrategy -> CollectionUtils.isNotEmpty(monitorStrategy.getTargetList())
                        && !monitorStrategy.getId().equals(strategyId))
                        .flatMap(monitorStrategy -> monitorStrategy.getTargetList().stream().map(MonitorStrategyTarget::getTargetName))
                        .collect(Collectors.toList());
        // Returns an empty list when the model has no matching targets, even when strategies were
        // found.
        if (CollectionUtils.isEmpty(targets)) {
            return new ArrayList<>();
        }
        return targets.stream().filter(target -> !selectTargetNames.contains(target.getTargetName())).collect(Collectors.toList());
    }

    /**
     * Non-deleted rules of one strategy. The list is then passed to
     * resourceService.judgeModelRuleInfoRealScope with 110L and null, which the list-based
     * overload below does not do.
     */
    @Override
    public List<MonitorRuleInfo> getActiveMonitorRuleList(Long monitorStrategyId) {
        Map<String, Object> map = Maps.newHashMap();
        map.put("isDeleted", DeletedEnum.not_delelted.getValue());
        map.put("monitorStrategyId", monitorStrategyId);
        List<MonitorRuleInfo> alertStreamMonitorRuleList = monitorRuleMapper.getActiveMonitorRuleList(map);
        resourceService.judgeModelRuleInfoRealScope(110L, null, alertStreamMonitorRuleList);
        return alertStreamMonitorRuleList;
    }

    /**
     * Same query keyed by several strategy ids, returned as loaded without the scope step.
     */
    @Override
    public List<MonitorRuleInfo> getActiveMonitorRuleList(List<Long> monitorStrategyIdList) {
        Map<String, Object> map = Maps.newHashMap();
        map.put("isDeleted", DeletedEnum.not_delelted.getValue());
        map.put("monitorStrategyIdList", monitorStrategyIdList);
        List<MonitorRuleInfo> alertStreamMonitorRuleList = monitorRuleMapper.getActiveMonitorRuleList(map);
        return alertStreamMonitorRuleList;
    }

    /**
     * Reloads one strategy's rules and rewrites their cache entries. Failures are logged and
     * rethrown as a BaseException that carries no cause.
     */
    @Override
    public void updateActiveMonitorRuleCache(Long monitorStrategyId) {
        try {
            List<MonitorRuleInfo> alertStreamMonitorRuleList = this.getActiveMonitorRuleList(monitorStrategyId);
            this.updateActiveMonitorRuleCacheList(alertStreamMonitorRuleList);
        } catch (Exception e) {
            log.error("MonitorRuleService updateActiveMonitorRuleCache fail, monitorStrategyId is {}, error is {}",
                    monitorStrategyId, LogUtils.getLogException(e));
            throw new BaseException();
        }
    }

    /**
     * Bulk cache write. For each non-joint rule it sets final scope, merged dimensions and model
     * health, then writes all rules in one hash call. Joint rules are written as loaded. The
     * health map is fetched even when the list is empty, but nothing is written to Redis in that
     * case.
     */
    @Override
    public void updateActiveMonitorRuleCacheList(List<MonitorRuleInfo> alertStreamMonitorRuleList) {
        Map<String, HealthStatus> modelInactiveHealthMap = healthService.getModelInactiveHealthMap();

        if (CollectionUtils.isNotEmpty(alertStreamMonitorRuleList)) {
            alertStreamMonitorRuleList.stream().forEach(m -> {
                if (MonitorRuleTypeEnum.JOINT.getType() != m.getRuleType()) {
                    judgeMonitorRuleCacheScope(m);
                    // Both dimension strings are parsed only when non-empty, so packageDimension
                    // receives null for a missing metric config and returns null.
                    DimensionConfig metricDimension = StringUtils.isNotEmpty(m.getMetricDimensionConfigStr()) ? JsonMapperUtils.parse(m.getMetricDimensionConfigStr(), DimensionConfig.class) : null;
                    DimensionConfig ruleDimension = StringUtils.isNotEmpty(m.getRuleDimensionConfigStr()) ? JsonMapperUtils.parse(m.getRuleDimensionConfigStr(), DimensionConfig.class) : null;
                    m.setDimensionConfig(packageDimension(metricDimension, ruleDimension));
                    m.setHealthStatus(modelInactiveHealthMap.get(m.getModelId()));
                }
            });

            Map<String, Object> ruleIdMap = Maps.newHashMap();
            alertStreamMonitorRuleList.stream().forEach(rule -> {
                // Hash fields are rule id strings holding the JSON of the whole rule. Fields for
                // other rule ids are left as they are.
                ruleIdMap.put(rule.getId().toString(), JsonMapperUtils.toJSONString(rule));
            });
            redisUtil.hmset("m_rule", ruleIdMap, TimeIntervalUtils.toSeconds(redisExpireTimeConfig.getCacheMonitorRuleGranularity()));
        }
    }

    /**
     * Builds one rule's cache entry from the request, its strategy and its metric metadata, then
     * writes it to "m_rule". Any failure, such as null metadata, is logged and swallowed, so the
     * database change made by the caller stands.
     */
    @Override
    public void updateMonitorRuleCache(long id, long accountId, MonitorRule monitorRule,
        MonitorStrategy monitorStrategy, Metadata metricMetadata) {
        try {
            MonitorRuleInfo monitorRuleInfo = new MonitorRuleInfo();
            monitorRuleInfo.setId(id);
            monitorRuleInfo.setRuleType(monitorRule.getRuleType());
            monitorRuleInfo.setCondition(monitorRule.getCondition());
            monitorRuleInfo.setRunStatus(monitorStrategy.getStatus());
            monitorRuleInfo.setConfig(monitorRule.getConfig());
            monitorRuleInfo.setAlertTemplateContent(monitorRule.getAlertTemplateContent());
            monitorRuleInfo.setRecoverTemplateContent(monitorRule.getRecoverTemplateContent());
            // The rule and metric dimension strings go into the same two fields the bulk path
            // reads, so entries from both paths have the same shape.
            monitorRuleInfo.setRuleDimensionConfigStr(monitorRule.getDimensionConfigStr());

            monitorRuleInfo.setStrategyScope(monitorStrategy.getStrategyScope());
            monitorRuleInfo.setStrategyTargetList(monitorStrategy.getTargetList());

            // The model, metric key, interval, scope, targets and level all come from the metric
            // metadata, not from the request.
            monitorRuleInfo.setModelId(metricMetadata.getMetricModel());
            monitorRuleInfo.setMetricKey(metricMetadata.getMetricCode());
            monitorRuleInfo.setMetricInterval(metricMetadata.getMetricInterval());
            monitorRuleInfo.setMetricScope(metricMetadata.getMetricScope());
            monitorRuleInfo.setMetricTargetList(metricMetadata.getTargetList());
            monitorRuleInfo.setMetricLevel(metricMetadata.getMetricLevel());
            monitorRuleInfo.setMessageSend(monitorRule.getMessageSend());
            monitorRuleInfo.setMetricId(monitorRule.getMetricId());
            monitorRuleInfo.setMetricName(metricMetadata.getMetricName());
            monitorRuleInfo.setMetricDimensionConfigStr(metricMetadata.getDimensionConfigStr());
            // Scope is resolved only after both target lists are set, because
            // judgeMonitorRuleCacheScope reads them.
            judgeMonitorRuleCacheScope(monitorRuleInfo);
            // Here the dimension objects come straight from the metadata and the rule rather than
            // from re-parsing the strings.
            monitorRuleInfo.setDimensionConfig(packageDimension(metricMetadata.getDimensionConfig(), monitorRule.getDimensionConfig()));

            // Health is looked up by the request's modelId, while the entry's modelId field comes
            // from the metric metadata.
            HealthStatus modelInactiveHealth = healthService.getModelInactiveHealth(monitorRule.getModelId());
            monitorRuleInfo.setHealthStatus(modelInactiveHealth);
            monitorRuleInfo.setHealthRunStatus(monitorRule.getHealthRunStatus());

            // The local "m_rule" entry is invalidated only after the Redis write, so the next
            // local load reads the new value.
            redisUtil.hset("m_rule", monitorRuleInfo.getId().toString(), JsonMapperUtils.toJSONString(monitorRuleInfo),
                    TimeIntervalUtils.toSeconds(redisExpireTimeConfig.getCacheMonitorRuleGranularity()));
            caffeineRedisCache.invalidate("m_rule");
        } catch (Exception e) {
            log.error("MonitorRuleService updateMonitorRuleCache fail, monitorRule is {}, monitorStrategy is {}, error is {}",
                    monitorRule, monitorStrategy, LogUtils.getLogException(e));
        }
    }

    /**
     * Sets final scope and target names for non-joint rules. Both metric and strategy at MODEL
     * scope give MODEL. Only the metric at MODEL scope gives TARGET with the strategy's targets.
     * Only the strategy at MODEL scope gives TARGET with the metric's targets. Neither gives
     * TARGET with the names in both lists. A source list that is empty leaves the names unset.
     * Errors are logged and swallowed.
     */
    private void judgeMonitorRuleCacheScope(MonitorRuleInfo monitorRuleInfo) {
        try {
            if (MonitorRuleTypeEnum.JOINT.getType() != monitorRuleInfo.getRuleType()) {
                if (ScopeEnum.MODEL.getValue() == monitorRuleInfo.getMetricScope()) {
                    if (ScopeEnum.MODEL.getValue() == monitorRuleInfo.getStrategyScope()) {
                        monitorRuleInfo.setFinalScope(ScopeEnum.MODEL.getValue());
                    } else {
                        monitorRuleInfo.setFinalScope(ScopeEnum.TARGET.getValue());
                        if (CollectionUtils.isNotEmpty(monitorRuleInfo.getStrategyTargetList())) {
                            monitorRuleInfo.setFinalTargetNameList(monitorRuleInfo.getStrategyTargetList().stream()
                                    .map(MonitorStrategyTarget::getTargetName).collect(Collectors.toList()));
                        }
                    }
                } else {
                    monitorRuleInfo.setFinalScope(ScopeEnum.TARGET.getValue());
                    if (ScopeEnum.MODEL.getValue() == monitorRuleInfo.getStrategyScope()) {
                        if (CollectionUtils.isNotEmpty(monitorRuleInfo.getMetricTargetList())) {
                            monitorRuleInfo.setFinalTargetNameList(monitorRuleInfo.getMetricTargetList().stream().map(Target::getTargetName)
                                    .collect(Collectors.toList()));
                        }
                    } else if (CollectionUtils.isNotEmpty(monitorRuleInfo.getStrategyTargetList())
                            && CollectionUtils.isNotEmpty(monitorRuleInfo.getMetricTargetList())) {
                        List<String> metricTargetNames =
                                monitorRuleInfo.getMetricTargetList().stream().map(Target::getTargetName).collect(Collectors.toList());
                        List<String> StrategyTargetNames = monitorRuleInfo.getStrategyTargetList().stream()
                                .map(MonitorStrategyTarget::getTargetName).collect(Collectors.toList());
                        // retainAll works on a list newly built from the stream, so the stored
                        // target lists are unchanged. Metric [a,b,c] and strategy [b,c,d] give
                        // [b,c].
                        metricTargetNames.retainAll(StrategyTargetNames);
                        monitorRuleInfo.setFinalTargetNameList(metricTargetNames);
                    }
                }
            }
        } catch (Exception e) {
            log.error("MonitorRuleService judgeMonitorRuleCacheScope fail, monitorRuleInfo is {}, erroe is {}", monitorRuleInfo,
                    LogUtils.getLogException(e));
        }
    }

    /**
     * Merges the two dimension configs. Dimension names come from the metric and conditions from
     * the rule, copied into a new list that is empty when the rule has none. Returns null when the
     * metric has no config, in which case any rule conditions are dropped.
     */
    private DimensionConfig packageDimension(DimensionConfig metricDimensionConfig,
        DimensionConfig ruleDimensionConfig) {
        DimensionConfig dimensionConfig = null;
        if(null!=metricDimensionConfig){
            dimensionConfig = new DimensionConfig();
            dimensionConfig.setDimensions(metricDimensionConfig.getDimensions());
            List<DimensionCondition> dimensionConditions = Lists.newArrayList();
            if(null!=ruleDimensionConfig && CollectionUtils.isNotEmpty(ruleDimensionConfig.getDimensionConditions())){
                dimensionConditions.addAll(ruleDimensionConfig.getDimensionConditions());
            }
            dimensionConfig.setDimensionConditions(dimensionConditions);
        }
        return dimensionConfig;
    }

    /**
     * Returns the first rule row found for the strategy, copied into a MonitorSceneRule, or null
     * when there is none. The query has no isDeleted condition and no ordering.
     */
    @Override
    public MonitorSceneRule getSceneMetricMedata(long accountId, long userId, Long monitorStrategyId) {
        MonitorStrategy monitorStrategyById = monitorStrategyService.getMonitorStrategyById(accountId, monitorStrategyId);
        Example example = new Example(MonitorRuleEntity.class);
        Example.Criteria criteria = example.createCriteria();
        criteria.andEqualTo("monitorStrategyId", monitorStrategyById.getId());
        List<MonitorRuleEntity> monitorRuleEntities = monitorRuleMapper.selectByExample(example);
        if(CollectionUtils.isNotEmpty(monitorRuleEntities)){
            MonitorRuleEntity monitorRuleEntity = monitorRuleEntities.get(0);
            MonitorSceneRule monitorSceneRule = new MonitorSceneRule();
            BeanUtils.copyProperties(monitorRuleEntity, monitorSceneRule);
            return monitorSceneRule;
        }
        return null;
    }

    /**
     * Creates a TARGET-scope strategy with priority 1, named from the target id and metric id
     * (target "t1" and metric 42 give "t1_42"). It links that one target, then inserts the rule
     * under the new strategy. The self-call to insertMonitorRule runs inside this same
     * transaction, so a failure there also rolls back the strategy and target rows.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public MonitorRule insertSceneMonitorRule(long accountId, long userId, MonitorSceneRule monitorSceneRule) {
        MonitorStrategy monitorStrategy = new MonitorStrategy();
        monitorStrategy.setName(monitorSceneRule.getTargetId() + "_" + monitorSceneRule.getMetricId());
        monitorStrategy.setModelId(monitorSceneRule.getModelId());
        monitorStrategy.setAccountId(accountId);
        monitorStrategy.setStrategyScope(ScopeEnum.TARGET.getValue());
        monitorStrategy.setPriority(1);
        monitorStrategy = monitorStrategyService.insertMonitorStrategy(accountId,userId,monitorStrategy);
        MonitorStrategyTargetEntity monitorStrategyTargetEntity = new MonitorStrategyTargetEntity();
        monitorStrategyTargetEntity.setStrategyId(monitorStrategy.getId());
        monitorStrategyTargetEntity.setCiId(monitorSceneRule.getTargetId());
        monitorStrategyTargetEntity.setTargetName(monitorSceneRule.getTargetName());
        monitorStrategyTargetMapper.insert(monitorStrategyTargetEntity);
        monitorSceneRule.setMonitorStrategyId(monitorStrategy.getId());
        return insertMonitorRule(accountId, userId, monitorSceneRule);
    }

    /**
     * The rule id is taken from the strategy's first rule, so a scene strategy is expected to hold
     * exactly one rule. If there is none, getSceneMetricMedata returns null and setId throws.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public MonitorRule updateSceneMonitorRule(long accountId, long userId, MonitorSceneRule monitorSceneRule) {
        MonitorRule monitorRuleById = this.getSceneMetricMedata(accountId, userId,monitorSceneRule.getMonitorStrategyId());
        monitorSceneRule.setId(monitorRuleById.getId());
        return updateMonitorRule(accountId, userId, monitorSceneRule);
    }

    /**
     * Changes only the scene strategy's status fields through the strategy service. Returns true
     * on success, and any failure is rethrown as BaseException.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateSceneMonitorRuleStatus(long accountId, long userId, SceneRuleStatus sceneRuleStatus) {
        try{
            MonitorStrategy monitorStrategy = new MonitorStrategy();
            monitorStrategy.setAccountId(accountId);
            monitorStrategy.setId(sceneRuleStatus.getMonitorStrategyId());
            monitorStrategy.setStatus(sceneRuleStatus.getStatus());
            monitorStrategy.setModelId(sceneRuleStatus.getModelId());
            monitorStrategy.setHealthRunStatus(sceneRuleStatus.getHealthRunStatus());
            monitorStrategyService.updateMonitorStrategyStatus(accountId, userId,monitorStrategy);
        }catch (Exception e){
            throw new BaseException(e);
        }
        return true;
    }

    /**
     * Keeps the first rule per metric id in mapper order, so [5,7,5] becomes [5,7]. Removal goes
     * through the iterator, which is the only way to remove while iterating, and it requires the
     * mapper's list to be mutable.
     */
    @Override
    public List<MonitorRuleInfo> getMonitorRuleByTargetNameAndModelId(Long accountId, String modelId, String targetName) {
        List<MonitorRuleInfo> monitorRuleByTargetNameAndModelId = monitorRuleMapper.getMonitorRuleByTargetNameAndModelId(accountId, modelId, targetName, DeletedEnum.not_delelted.getValue());
        Iterator<MonitorRuleInfo> iterator = monitorRuleByTargetNameAndModelId.iterator();
        Set<String> metricIdSet =   Sets.newHashSet();
        while(iterator.hasNext()){
            MonitorRuleInfo next = iterator.next();
            if(metricIdSet.contains(next.getMetricId().toString())){
                iterator.remove();
            }
            metricIdSet.add(next.getMetricId().toString());
        }
        return monitorRuleByTargetNameAndModelId;
    }

    /**
     * Inserts a joint rule. Member rules are loaded, checked by checkJointRuleData, and the alert
     * interval is taken as the shortest among member metrics. metricId is fixed at 0. No cache
     * entry is written and no algorithm task is queued. The returned object gets the strategy
     * statuses but not the generated id.
     */
    @Override
	@Transactional(rollbackFor = Exception.class)
    public MonitorRule insertJointMonitorRule(long accountId, long userId, MonitorRule monitorRule) {
        MonitorRuleEntity entity = new MonitorRuleEntity();
        List<MonitorJointRuleConfig> ruleValue = monitorRule.getMonitorConfig().getRuleValue();
        List<Long> ruleIds = ruleValue.stream().map(MonitorJointRuleConfig::getRuleId).collect(Collectors.toList());

        // Member rows are selected by id only, with no account or isDeleted condition. The
        // metadata lookup below is account-scoped.
        Example example = new Example(MonitorRuleEntity.class);
        Example.Criteria criteria = example.createCriteria();
        criteria.orIn("id", ruleIds);
        example.selectProperties("metricId");
        example.selectProperties("alertInterval");
        example.selectProperties("dimensionConfigStr");
        example.selectProperties("id");
        List<MonitorRuleEntity> monitorRuleList = monitorRuleMapper.selectByExample(example);

        BeanUtils.copyProperties(monitorRule, entity);
        List<Long> metricIds = monitorRuleList.stream().map(MonitorRuleEntity::getMetricId).collect(Collectors.toList());
        List<Metadata> metadataList = metadataMapper.getMetricMetadataInfoByIdList(accountId, metricIds);
        // Validation runs before any write, so a rejected joint rule leaves no row. Passing null
        // as the joint id means every existing joint rule in the strategy is compared.
        checkJointRuleData(ruleIds, monitorRuleList,null,monitorRule.getMonitorStrategyId(),metadataList);
        entity.setAlertInterval(this.getMinIntervalByMetadataList(metadataList));
        entity.setAccountId(accountId);
        entity.setCreationUserId(userId);
        entity.setCreationTime(new Date());
        entity.setModifiedUserId(userId);
        entity.setModifiedTime(new Date());
        entity.setMetricId(0L);
        entity.setJointConfigStatus(JointRuleConfigStatusEnum.NORMAL.getValue());
        entity.setNotifyStatus(0);
        entity.setMessageSend(MonitorRuleMessageSendEnum.SEND.getValue());

        MonitorStrategy monitorStrategy = monitorStrategyMapper.getMonitorStrategyInfoById(monitorRule.getMonitorStrategyId());
        entity.setRunStatus(monitorStrategy.getStatus());
        entity.setHealthRunStatus(monitorStrategy.getHealthRunStatus());
        monitorRule.setRunStatus(monitorStrategy.getStatus());
        monitorRule.setHealthRunStatus(monitorStrategy.getHealthRunStatus());
        monitorRuleMapper.insert(entity);
        return monitorRule;
    }

    /**
     * Updates a joint rule after the same validation, excluding the rule itself from the duplicate
     * check. Returns null when the id is unknown. Setting NORMAL revives a rule that a member
     * deletion had marked ABNORMAL.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public MonitorRule updateJointMonitorRule(long accountId, long userId, MonitorRule monitorRule) {
        MonitorRuleEntity entity = new MonitorRuleEntity();
        Long jointRuleId = monitorRule.getId();
        MonitorRuleEntity monitorRuleEntity = monitorRuleMapper.selectByPrimaryKey(jointRuleId);
        if (ObjectUtils.isEmpty(monitorRuleEntity)) {
            return null;
        }
        List<MonitorJointRuleConfig> ruleValue = monitorRule.getMonitorConfig().getRuleValue();
        List<Long> ruleIds = ruleValue.stream().map(MonitorJointRuleConfig::getRuleId).collect(Collectors.toList());
        Example example = new Example(MonitorRuleEntity.class);
        Example.Criteria criteria = example.createCriteria();
        criteria.orIn("id", ruleIds);
        example.selectProperties("metricId");
        example.selectProperties("alertInterval");
        example.selectProperties("dimensionConfigStr");
        example.selectProperties("id");
        List<MonitorRuleEntity> monitorRuleList = monitorRuleMapper.selectByExample(example);

        BeanUtils.copyProperties(monitorRule, entity);

        List<Long> metricIds = monitorRuleList.stream().map(MonitorRuleEntity::getMetricId).collect(Collectors.toList());
        List<Metadata> metadataList = metadataMapper.getMetricMetadataInfoByIdList(accountId, metricIds);
        // The duplicate check uses the stored strategy id. Run status below comes from the
        // request's monitorStrategyId.
        checkJointRuleData(ruleIds, monitorRuleList, jointRuleId, monitorRuleEntity.getMonitorStrategyId(),metadataList);
        entity.setAlertInterval(this.getMinIntervalByMetadataList(metadataList));
        entity.setAccountId(accountId);
        entity.setModifiedUserId(userId);
        entity.setModifiedTime(new Date());

        MonitorStrategy monitorStrategy = monitorStrategyMapper.getMonitorStrategyInfoById(monitorRule.getMonitorStrategyId());
        entity.setRunStatus(monitorStrategy.getStatus());
        monitorRule.setRunStatus(monitorStrategy.getStatus());

        String alertTemplateContent = monitorRule.getAlertTemplateContent();
        // Templates are applied only when the request has non-empty text, mirroring the non-joint
        // update.
        if (StringUtils.isNotEmpty(alertTemplateContent)) {
            entity.setTemplateType(monitorRule.getTemplateType());
            entity.setAlertTemplateContent(alertTemplateContent);
        }

        String recoverTemplateContent = monitorRule.getRecoverTemplateContent();
        if (StringUtils.isNotEmpty(recoverTemplateContent)) {
            entity.setTemplateType(monitorRule.getTemplateType());
            entity.setRecoverTemplateContent(recoverTemplateContent);
        }
        entity.setJointConfigStatus(JointRuleConfigStatusEnum.NORMAL.getValue());
        monitorRuleMapper.updateMonitorRule(entity);
        return monitorRule;
    }

    /**
     * Returns false when any type-6 rule in the strategy lists id as a member, otherwise true. The
     * return inside forEach only ends that one lambda call, and the flag carries the result out.
     */
    @Override
    public boolean checkRuleOfJoint(long accountId, long userId,Long id,Long monitorStrategyId){
        AtomicBoolean result = new AtomicBoolean(true);
        Example exampleCheck = new Example(MonitorRuleEntity.class);
        Example.Criteria criteriaCheck = exampleCheck.createCriteria();
        criteriaCheck.andEqualTo("ruleType", 6);
        criteriaCheck.andEqualTo("monitorStrategyId",monitorStrategyId);
        List<MonitorRuleEntity> monitorRuleAllList = monitorRuleMapper.selectByExample(exampleCheck);
        if (CollectionUtils.isNotEmpty(monitorRuleAllList)) {
            monitorRuleAllList.forEach(obj -> {
                List<MonitorJointRuleConfig> ruleValue1 = JSON.parseObject(obj.getConfig(), MonitorConfig.class).getRuleValue();
                List<Long> ruleIds = ruleValue1.stream().map(MonitorJointRuleConfig::getRuleId)
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(ruleIds) && ruleIds.contains(id)) {
                    result.set(false);
                    return;
                }
            });
        }
        return result.get();
    }

    /**
     * Rejects a joint rule in five cases. With code 1160001: no member rows found, a requested or
     * found member count outside 2..5, or another joint rule in the strategy with the same member
     * set. With code 1160002: member metrics whose non-empty dimension lists differ. Existing
     * [11,12] blocks a new [12,11] but allows [11,12,13].
     */
    private void checkJointRuleData(List<Long> ruleIds,List<MonitorRuleEntity> monitorRuleList,Long jointRuleId, Long monitorStrategyId,List<Metadata> metadataList){
        if(CollectionUtils.isEmpty(monitorRuleList)){
            throw new BaseException(1160001L);
        }
        Integer monitorRuleSize = monitorRuleList.size();
        Integer ruleIdsSize = ruleIds.size();
        // Both the requested count and the found count must be in range, so an id that matches no
        // row can push the found count below 2.
        if(!rangeInDefined(ruleIdsSize,2,5)){
            throw new BaseException(1160001L);
        }
        if(!rangeInDefined(monitorRuleSize,2,5)){
            throw new BaseException(1160001L);
        }
        // The dimension check runs only when at least two member metrics have a dimension string.
        // Metrics without one are ignored.
        List<String> dimensionConfigStrList = metadataList.stream().filter(obj -> StringUtils.isNotEmpty(obj.getDimensionConfigStr())).map(Metadata::getDimensionConfigStr).collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(dimensionConfigStrList) && dimensionConfigStrList.size()> 1){
            List<DimensionConfig> dimensionConfigList = dimensionConfigStrList.stream().map(dimensionConfigStr -> {
                DimensionConfig dimensionConfig = JsonMapperUtils.parse(dimensionConfigStr, DimensionConfig.class);
                return dimensionConfig;
            }).collect(Collectors.toList());
            // Only metrics that declare a non-empty dimension list take part, and each such list
            // is compared with the first one.
            List<List<String>> dimensions = dimensionConfigList.stream().filter(obj -> CollectionUtils.isNotEmpty(obj.getDimensions())).map(DimensionConfig::getDimensions).collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(dimensions) && dimensions.size() > 1){
                for (List<String> itemDimensions : dimensions) {
                    // Each non-empty list must hold the same names as the first. Order is ignored,
                    // so [host,disk] matches [disk,host].
                    if(!getDiffrent(dimensions.get(0),itemDimensions)){
                        throw new BaseException(1160002L);
                    }
                }
            }
        }

        Example exampleCheck = new Example(MonitorRuleEntity.class);
        Example.Criteria criteriaCheck = exampleCheck.createCriteria();
        criteriaCheck.andEqualTo("ruleType", 6);
        // On update the rule's own id is excluded. Otherwise an unchanged member set would match
        // itself and be rejected.
        if(ObjectUtils.isNotEmpty(jointRuleId)){
            criteriaCheck.andNotEqualTo("id",jointRuleId);
        }
        criteriaCheck.andEqualTo("monitorStrategyId",monitorStrategyId);
        List<MonitorRuleEntity> monitorRuleAllList = monitorRuleMapper.selectByExample(exampleCheck);
        if (CollectionUtils.isNotEmpty(monitorRuleAllList)) {
            monitorRuleAllList.forEach(obj -> {
                List<MonitorJointRuleConfig> ruleValue1 = JSON.parseObject(obj.getConfig(), MonitorConfig.class).getRuleValue();
                List<Long> oldRuleIds = ruleValue1.stream().map(MonitorJointRuleConfig::getRuleId)
                        .collect(Collectors.toList());
                // Member sets are compared ignoring order and repeats. An existing joint rule with
                // no members never blocks.
                if (CollectionUtils.isNotEmpty(oldRuleIds) && getDiffrent(ruleIds, oldRuleIds)) {
                    throw new BaseException(1160001L);
                }
            });
        }

    }

    /**
     * Flattens a list of lists into one list, skipping null inner lists and using a single
     * accumulator list.
     */
    private <T> List<T> combList(List<List<T>> collect) {
        return collect.stream().filter(Objects::nonNull).reduce(new ArrayList(), (all, item) -> {
            all.addAll(item);
            return all;
        });
    }
    /**
     * True only when min ≤ current ≤ max, given min ≤ max. (3,2,5) gives max 3 and min 3, so true.
     * (1,2,5) compares 2 with 1 and (6,2,5) compares 6 with 5, so both are false.
     */
    public boolean rangeInDefined(int current, int min, int max) {
        return Math.max(min, current) == Math.min(current, max);
    }
    /**
     * True when each list contains every element of the other. This is set equality that ignores
     * order and repeats, so [a,a,b] and [a,b] give true.
     */
    public static boolean getDiffrent(List list1, List list2) {
        boolean result = list1.containsAll(list2) && list2.containsAll(list1);
        return result;
    }


	/**
	 * Changes only the message-send flag. For non-joint rules it then reloads the rule and
	 * strategy to rewrite the cache entry with the new flag. Returns false when the rule does not
	 * exist.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public boolean updateMonitorRuleMessageSend(long accountId, long userId, MonitorRuleQuery monitorRuleQuery){
		boolean result = true;
		MonitorRuleEntity entity = new MonitorRuleEntity();
		Long id = monitorRuleQuery.getId();
		Integer messageSend = monitorRuleQuery.getMessageSend();
		try {
			MonitorRuleEntity monitorRuleEntity = monitorRuleMapper.selectByPrimaryKey(id);
			if(ObjectUtils.isEmpty(monitorRuleEntity)){
				return false;
			}
			entity.setId(id);
			entity.setAccountId(accountId);
			entity.setModifiedUserId(userId);
			entity.setModifiedTime(new Date());
			entity.setMessageSend(messageSend);
			monitorRuleMapper.updateMonitorRule(entity);
			// Joint rules are skipped here, consistent with their insert and update paths, which
			// never write a cache entry.
			if(MonitorRuleTypeEnum.JOINT.getType() != monitorRuleEntity.getRuleType()) {
				MonitorRule monitorRule = monitorRuleMapper.getMonitorRuleById(id, accountId);
				Metadata metadata = new Metadata();
				metadata.setId(monitorRuleEntity.getMetricId());
				metadata.setAccountId(accountId);
				Metadata metricMetadata = metadataMapper.getMetricMetadataInfoById(metadata);
				monitorRule.setMessageSend(messageSend);
				MonitorStrategy monitorStrategy = monitorStrategyMapper.getMonitorStrategyInfoById(monitorRule.getMonitorStrategyId());
				// The reloaded rule gets the strategy's model, statuses and scope, so the
				// rewritten cache entry matches the current strategy.
				monitorRule.setModelId(monitorStrategy.getModelId());
				monitorRule.setRunStatus(monitorStrategy.getStatus());
				monitorRule.setHealthRunStatus(monitorStrategy.getHealthRunStatus());
				monitorRule.setStrategyScope(monitorStrategy.getStrategyScope());
				updateMonitorRuleCache(entity.getId(), accountId, monitorRule, monitorStrategy, metricMetadata);
			}
        } catch (Exception e) {
            log.error("MonitorRuleService updateMonitorRule fail, error is ", e);
            throw new BaseException(e);
        }
		return result;
	}
}
