/*
 * Manages per-model and per-instance health status records and builds health score views from
 * stored status, monitor strategies, metric metadata and recent scores. modifyHealthStatus first
 * validates through checkHealthStatus, then inserts or deletes a record depending on whether one
 * exists. getHealthScore chains getFormulaMetadata into getFormula, takes status and scope from
 * getHealth, and reads the latest score for a short window before now. The inactive-status queries
 * fold records per model, and a model-scope record overrides that model's instance records. The
 * service holds no mutable state of its own besides the injected configuration values.
 */
package com.ixnodor.aops.metric.service.impl;

import com.ixnodor.aops.metric.common.BaseException;
import com.ixnodor.aops.metric.constant.DeletedEnum;
import com.ixnodor.aops.metric.constant.StatusEnum;
import com.ixnodor.aops.metric.entity.Metadata;
import com.ixnodor.aops.metric.entity.MonitorTargetHealthStatus;
import com.ixnodor.aops.metric.entity.OriginalMetricMetadataQuery;
import com.ixnodor.aops.metric.enums.MetricLevelEnum;
import com.ixnodor.aops.metric.enums.ScopeEnum;
import com.ixnodor.aops.metric.mapper.clickhouse.HealthMessageMapper;
import com.ixnodor.aops.metric.mapper.clickhouse.OriginalMetadataMapper;
import com.ixnodor.aops.metric.mapper.mysql.HealthMapper;
import com.ixnodor.aops.metric.mapper.mysql.MetadataMapper;
import com.ixnodor.aops.metric.mapper.mysql.MonitorStrategyMapper;
import com.ixnodor.aops.metric.model.HealthVo;
import com.ixnodor.aops.metric.model.Target;
import com.ixnodor.aops.metric.model.health.HealthScoreDto;
import com.ixnodor.aops.metric.model.health.HealthStatus;
import com.ixnodor.aops.metric.model.metadata.HealthMetricVo;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategy;
import com.ixnodor.aops.metric.model.original.OriginalMetricTags;
import com.ixnodor.aops.metric.service.HealthService;
import com.ixnodor.aops.metric.service.MetadataService;
import com.ixnodor.aops.metric.service.MonitorStrategyService;
import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.ixnodor.aops.metric.util.RedisUtil;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import tk.mybatis.mapper.entity.Example;

@Service
@RefreshScope
public class HealthServiceImpl implements HealthService {

    private static final Logger log = LoggerFactory.getLogger(HealthServiceImpl.class);

    @Autowired
    private MetadataService metadataService;

    @Autowired
    private HealthMapper healthMapper;

    @Autowired
    private MetadataMapper metadataMapper;

    @Autowired
    private MonitorStrategyMapper strategyMapper;

    @Autowired
    private OriginalMetadataMapper originalMetadataMapper;

    @Autowired
    private HealthMessageMapper healthMessageMapper;

    @Autowired
    private MonitorStrategyService monitorStrategyService;

    @Autowired
    RedisUtil redisUtil;

    /**
     * Length of the score lookup window in minutes, counted back from now; the default 2 gives a
     * 120000 ms window in getHealthScore.
     */
    @Value("${health.compute.interval.size:2}")
    private int intervalSize;

    /**
     * Window in milliseconds for the dimension tag lookup in metadataList; the default 86400000 is
     * one day.
     */
    @Value("${metric_health.dim.timeWindow:86400000}")
    private int timeWindow;

    /**
     * Model id that is exempt from the active-rule check in checkHealthStatus and that switches
     * the metadata query flag in getFormulaMetadata.
     */
    @Value("${cmdb.metricScene:METRIC_SCENE}")
    private String metricScene;

    /**
     * 修改模型/实例的健康状态:若库中不存在且要改成非激活，则新增该模型/实例的健康状态配置；若库中存在且要改成激活，则删除该模型/实例的健康状态配置；其余情况不处理
     *
     * @param healthStatus
     * @param accountId
     * @return
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public MonitorTargetHealthStatus modifyHealthStatus(MonitorTargetHealthStatus healthStatus, long accountId) {
        //检查健康状态是否合法
        checkHealthStatus(healthStatus, accountId);
        // The lookup copies every property of the request but clears status, so a record for the
        // same model and target is found whatever its current status is.
        MonitorTargetHealthStatus selectParam = new MonitorTargetHealthStatus();
        BeanUtils.copyProperties(healthStatus, selectParam);
        selectParam.setStatus(null);
        List<MonitorTargetHealthStatus> monitorTargetHealthStatus = healthMapper.select(selectParam);
        //若库中不存在且要修改为非激活,则新增-不可能数量大于1；要修改为激活，则返回给前端
        if (CollectionUtils.isEmpty(monitorTargetHealthStatus) && healthStatus.getStatus().equals(StatusEnum.inactive.getValue())) {
            // A blank target name means the setting applies to the whole model; for example,
            // targetName "" gives MODEL scope and "host-1" gives TARGET scope.
            int scope = StringUtils.isBlank(healthStatus.getTargetName()) ? ScopeEnum.MODEL.getValue() : ScopeEnum.TARGET.getValue();
            healthStatus.setScope(scope);
            // A non-positive insert count is treated as failure and raises error 1030044, which
            // rolls back the surrounding transaction.
            int isInsert = healthMapper.insert(healthStatus);
            if (isInsert <= 0) {
                throw new BaseException(1030044L);
            }
        }
        //若库中存在且要修改为激活，则删除该模型/实例的健康状态记录
        if (CollectionUtils.isNotEmpty(monitorTargetHealthStatus) && healthStatus.getStatus().equals(StatusEnum.active.getValue())) {
            // The other two cases, an existing record set to inactive or a missing record set to
            // active, fall through unchanged. The input object is returned as is, and its scope is
            // filled only when an insert happened.
            deletedHealth(healthStatus.getModelId(), healthStatus.getTargetName());
        }
        return healthStatus;
    }

    /**
     * 检查健康状态是否合法
     * 设置为激活时，优先取实例关联的规则，否则取模型作用域的规则，该规则的健康运行状态需为激活（指标场景模型除外）
     */
    private void checkHealthStatus(MonitorTargetHealthStatus healthStatus, long accountId) {
        // Only activation is validated; requests that deactivate pass without any rule lookup.
        if (StatusEnum.active.getValue() == healthStatus.getStatus().intValue()) {
            // Rules bound to this instance take precedence; the model-scope rules are consulted
            // only when the instance has none.
            List<MonitorStrategy> monitorStrategyList = strategyMapper.getMonitorStrategyByModelIdAndTarget(accountId, healthStatus.getModelId(), healthStatus.getTargetName());
            if (CollectionUtils.isEmpty(monitorStrategyList)) {
                monitorStrategyList = strategyMapper.getModelScopeStrategy(accountId, healthStatus.getModelId());
            }
            // Starting from an empty strategy means that when no rule exists at all, its health
            // run status is null and the check below fails for any model other than the
            // metric-scene model.
            MonitorStrategy monitorStrategy = new MonitorStrategy();
            if (CollectionUtils.isNotEmpty(monitorStrategyList)) {
                monitorStrategy = monitorStrategyList.get(0);
            }
            if (!healthStatus.getModelId().equals(metricScene)) {
                if (monitorStrategy.getHealthRunStatus() == null || StatusEnum.active.getValue() != monitorStrategy.getHealthRunStatus().intValue()) {
                    // The error carries the rule's name, which is null when no rule was found.
                    throw new BaseException(1030046L, new String[] {monitorStrategy.getName()});
                }
            }
        }
    }

    /**
     * 返回健康分分数,若库中不存在：若某个实例关联了规则，则返回实例，否则模型关联了规则，则返回模型类型,数据库存在则返回数据库的健康分字段
     *
     * @param accountId
     * @param healthTarget
     * @return 健康分
     */
    @Override
    public synchronized HealthVo getHealthScore(long accountId, String healthModel, String healthTarget) {
        // The method is synchronized, so calls on this bean run one at a time. The empty VO is
        // what a caller receives if the very first step throws.
        HealthVo healthVo = new HealthVo();
        try {
            // Metadata is fetched before getHealth; the VO returned by getHealth then replaces the
            // local one and is enriched with the formula, target and model.
            List<Metadata> metadataList = getFormulaMetadata(healthTarget, healthModel, accountId);
            healthVo = getHealth(accountId, healthModel, healthTarget);
            healthVo.setHealthComputeFormula(getFormula(metadataList));
            healthVo.setTarget(healthTarget);
            healthVo.setModel(healthModel);
            //实例维度
            long endTime = System.currentTimeMillis();
            // With intervalSize 2 and endTime T, startTime is T - 120000. The int is promoted to
            // long because toMillis returns long.
            long startTime = endTime - intervalSize * TimeUnit.MINUTES.toMillis(1);
            HealthScoreDto healthScoreDtos = healthMessageMapper.getHealthScore(healthModel, healthTarget, startTime, endTime);
            // When no score row exists in the window, the score stays unset rather than zero.
            if (null != healthScoreDtos) {
                healthVo.setScore(healthScoreDtos.getHealthScore());
            }

        } catch (Exception e) {
            // Errors are logged and swallowed; if the failure happens after getHealth, the partly
            // filled VO is still returned.
            log.error("HealthService getHealthScore fail, error is [{}]", e);
        }
        return healthVo;
    }

    /**
     * Returns an empty list when the strategy map is empty, but null when neither this target nor
     * the "model" key yields strategies; getFormula treats both as empty.
     */
    private List<Metadata> getFormulaMetadata(String healthTarget, String healthModel, long accountId) {
        List<Metadata> metadataList = new ArrayList<>();
        Map<String, List<MonitorStrategy>> target2StrategyMap = monitorStrategyService.getStringMonitorStrategyMap(accountId, healthModel);
        if (MapUtils.isEmpty(target2StrategyMap)) {
            return metadataList;
        }
        List<MonitorStrategy> itemStrategyList = new ArrayList<>();
        // Strategies keyed by this instance name are combined with those stored under the key
        // "model".
        List<MonitorStrategy> monitorStrategies = target2StrategyMap.get(healthTarget);
        if (CollectionUtils.isNotEmpty(monitorStrategies)) {
            itemStrategyList.addAll(monitorStrategies);
        }
        if (target2StrategyMap.containsKey("model")) {
            itemStrategyList.addAll(target2StrategyMap.get("model"));
        }
        if (CollectionUtils.isEmpty(itemStrategyList)) {
            return null;
        }
        List<Long> monitorStrategyIds = itemStrategyList.stream().map(monitorStrategy -> monitorStrategy.getId()).collect(Collectors.toList());
        // The last argument is true only when the model is the configured metric-scene model.
        metadataList = metadataMapper.getMetadataByModelTargetStrategy(accountId, healthModel, healthTarget, monitorStrategyIds, StringUtils.equals(healthModel, metricScene));
        if (CollectionUtils.isNotEmpty(metadataList)) {
            // Keeps metadata of model scope, plus metadata whose target list contains an entry
            // whose name equals healthTarget.
            metadataList = metadataList.stream().filter(metadata -> metadata.getMetricScope().equals(ScopeEnum.MODEL.getValue()) || (CollectionUtils.isNotEmpty(metadata.getTargetList()) && metadata.getTargetList().stream().anyMatch(targetResource -> StringUtils.equals(targetResource.getTargetName(), healthTarget)))).collect(Collectors.toList());
        }
        return metadataList;
    }

    /**
     * 增加实例健康分关联关系
     *
     * @param healthStatus
     */
    @Override
    public void insertHealth(MonitorTargetHealthStatus healthStatus) {
        // insertSelective writes only the non-null fields, so unset columns take their database
        // defaults.
        int res = healthMapper.insertSelective(healthStatus);
        if (res <= 0) {
            throw new BaseException(1030044L);
        }
    }

    @Override
    public void insertList(List<MonitorTargetHealthStatus> monitorTargetHealthStatuses) {
        //多数据创建
        int res = healthMapper.insertList(monitorTargetHealthStatuses);
        // Every row must be written; for example, three records with an insert count of 2 raise
        // error 1030044.
        if (res != monitorTargetHealthStatuses.size()) {
            throw new BaseException(1030044L);
        }
    }

    /**
     * 模型删除时，删除该模型的健康状态数据
     *
     * @param modelId
     * @param isDeleteTarget 是否对该模型下的实例操作，true-全部删除，false-只删除模型
     */
    @Override
    public void deleteByModel(String modelId, boolean isDeleteTarget) {
        Example example = new Example(MonitorTargetHealthStatus.class);
        Example.Criteria criteria = example.createCriteria();
        // With isDeleteTarget true every record of the model is removed; with false only the
        // model-scope record is removed and instance records stay.
        criteria.andEqualTo("modelId", modelId);
        if (!isDeleteTarget) {
            criteria.andEqualTo("scope", ScopeEnum.MODEL.getValue());
        }
        healthMapper.deleteByExample(example);
    }

    /**
     * 模型删除时，删除该模型的健康状态数据
     *
     * @param modelId        模型
     * @param isDeleteTarget 是否对该模型下的实例操作，true-全部删除，false-只删除模型
     */
    @Override
    public void deleteByModel(List<String> modelId, boolean isDeleteTarget) {
        Example example = new Example(MonitorTargetHealthStatus.class);
        Example.Criteria criteria = example.createCriteria();
        // Same rule as the single-model variant, applied to every model id in the list through an
        // IN condition.
        criteria.andIn("modelId", modelId);
        if (!isDeleteTarget) {
            criteria.andEqualTo("scope", ScopeEnum.MODEL.getValue());
        }
        healthMapper.deleteByExample(example);
    }


    /**
     * 健康分计算公式 （metricRatio1*metriclevel1+...)/(metriclevel1+...)
     *
     * @return
     */
    private String getFormula(List<Metadata> metadataList) {
        // Empty or null input gives an empty string, whereas input whose levels are all NORMAL
        // gives null below.
        if (CollectionUtils.isEmpty(metadataList)) {
            return StringUtils.EMPTY;
        }
        List<String> arg = new ArrayList<>();
        List<String> den = new ArrayList<>();
        for (Metadata metadata : metadataList) {
            // Metrics at NORMAL level carry no weight and are left out of both the numerator and
            // the denominator.
            if (MetricLevelEnum.NORMAL.getValue().equals(metadata.getMetricLevel())) {
                continue;
            }
            // For cpu at level 3 and mem at level 2, the result is "((cpu)*3+(mem)*2)/(3+2)".
            arg.add("(" + metadata.getMetricName() + ")*" + metadata.getMetricLevel());
            den.add(String.valueOf(metadata.getMetricLevel()));
        }
        //对所有子项都是正常的处理
        if (arg.size() == 0) {
            return null;
        }
        // Wraps each joined list in parentheses so the numerator and denominator are grouped on
        // either side of the division.
        Function<String, String> appendBracket = str -> "(" + str + ")";
        String argStr = appendBracket.apply(String.join("+", arg));
        String denStr = appendBracket.apply(String.join("+", den));
        return argStr + "/" + denStr;
    }


    /**
     * 获取健康分单个对象
     *
     * @param accountId    租户id
     * @param healthModel  模型类型
     * @param healthTarget 实例名一般为resourceName
     * @return HealthVo
     */
    private HealthVo getHealth(long accountId, String healthModel, String healthTarget) {
        HealthVo healthVo = new HealthVo();
        // Fetches the stored records for this model and target; the third filter is passed as
        // null.
        List<MonitorTargetHealthStatus> healthList = healthMapper.getTargetHealthStatus(healthModel, healthTarget, null);

        //库中不存在时，根据实例或模型关联的规则封装健康分实体返回
        if (CollectionUtils.isEmpty(healthList)) {
            // Without stored records, an instance-bound rule makes the result TARGET scope and
            // active. Otherwise a model-scope rule gives MODEL scope with that rule's health run
            // status. With no rule at all, the VO is returned with scope and status both null.
            List<MonitorStrategy> monitorStrategies = strategyMapper.getMonitorStrategyByModelIdAndTarget(accountId, healthModel, healthTarget);
            if (CollectionUtils.isNotEmpty(monitorStrategies)) {
                healthVo.setScope(ScopeEnum.TARGET.getValue());
                healthVo.setStatus(StatusEnum.active.getValue());
            } else {
                List<MonitorStrategy> modelStrategies = strategyMapper.getModelScopeStrategy(accountId, healthModel);
                if (CollectionUtils.isNotEmpty(modelStrategies)) {
                    healthVo.setScope(ScopeEnum.MODEL.getValue());
                    healthVo.setStatus(modelStrategies.get(0).getHealthRunStatus());
                }
            }
            return healthVo;
        }

        //返回第一条模型作用域或与该实例匹配的状态
        for (MonitorTargetHealthStatus health : healthList) {
            // The first record that is either model-scoped or, when healthTarget is non-empty,
            // named for this target decides the result.
            if (health.getScope().equals(ScopeEnum.MODEL.getValue()) || (!Strings.isNullOrEmpty(healthTarget) && health.getTargetName().equals(healthTarget))) {
                return transHealth(health);
            }
        }
        // Records exist but none apply to this target, so the target is reported inactive with no
        // scope set.
        healthVo.setStatus(StatusEnum.inactive.getValue());
        return healthVo;
    }

    private HealthVo transHealth(MonitorTargetHealthStatus health) {
        HealthVo healthVo = new HealthVo();
        healthVo.setId(health.getId());
        healthVo.setStatus(health.getStatus());
        healthVo.setModel(health.getModelId());
        healthVo.setTarget(health.getTargetName());
        healthVo.setScope(health.getScope());
        return healthVo;
    }

    /**
     * 删除指定模型/实例的健康状态记录
     */
    private void deletedHealth(String modelId, String targetName) {
        try {
            // Any failure is wrapped in the unchecked BaseException; when called from
            // modifyHealthStatus, this rolls back its transaction.
            healthMapper.deleteByModelAndTarget(modelId, targetName);
        } catch (Exception e) {
            log.error("HealthService deleted is Error", e);
            throw new BaseException(e);
        }
    }

    @Override
    public List<HealthMetricVo> metadataList(long accountId, String modelId, String targetId) {
        List<HealthMetricVo> healthMetricVos = Lists.newArrayList();
        try {
            //获取当前模型下未删除的指标列表
            List<Metadata> metadataList = metadataMapper.notOriginalMetadataList(accountId, modelId, DeletedEnum.not_delelted.getValue());
            // The metric codes of the model's non-deleted metadata become the metric keys for the
            // tag query.
            List<String> metaMetricCodes = metadataList.stream().map(Metadata::getMetricCode).collect(Collectors.toList());
            OriginalMetricMetadataQuery originalMetricMetadataQuery = new OriginalMetricMetadataQuery();
            originalMetricMetadataQuery.setModelId(modelId);
            originalMetricMetadataQuery.setMetricKeys(metaMetricCodes);
            long endTime = System.currentTimeMillis();
            // With the default timeWindow, the query covers the last 24 hours ending now.
            long startTime = endTime - timeWindow;
            originalMetricMetadataQuery.setEndTime(endTime);
            originalMetricMetadataQuery.setStartTime(startTime);
            originalMetricMetadataQuery.setTags(Lists.newArrayList());
            List<OriginalMetricTags> originalMetricTagsList = originalMetadataMapper.modelMetricTags(originalMetricMetadataQuery);
            //按指标metric_key分组
            Map<String, List<OriginalMetricTags>> metricKeyTagsMap = originalMetricTagsList.stream().collect(Collectors.groupingBy(OriginalMetricTags::getMetricKey));
            if (CollectionUtils.isNotEmpty(metadataList)) {
                metadataList.forEach(item -> {
                    // Metadata with scope value 2 is listed only when its target list contains
                    // this targetId; the match here is by id, not by name.
                    if (item.getMetricScope().intValue() == 2 && !item.getTargetList().stream().map(Target::getTargetId).collect(Collectors.toList()).contains(targetId)) {
                        return;
                    }
                    // Each listed metric becomes a parent node with key "<id>_0", and each
                    // distinct dimension set becomes a child of it.
                    HealthMetricVo healthMetricVo = new HealthMetricVo();
                    healthMetricVo.setId(item.getId());
                    healthMetricVo.setMetricName(item.getMetricName());
                    List<OriginalMetricTags> originalMetricTags = metricKeyTagsMap.get(item.getMetricCode());
                    if (CollectionUtils.isNotEmpty(originalMetricTags)) {
                        List<Map<String, Object>> mapList = originalMetricTags.stream().map(OriginalMetricTags::getDimensionMap).collect(Collectors.toList());
                        for (Map<String, Object> map : mapList) {
                            HealthMetricVo childHealthMetricVo = new HealthMetricVo();
                            childHealthMetricVo.setId(item.getId());
                            childHealthMetricVo.setMetricName(item.getMetricName());
                            // Tag rows with empty dimension maps produce no child; the child built
                            // above is discarded.
                            if (MapUtils.isEmpty(map)) {
                                continue;
                            }
                            if (item.getDimensionConfig() != null && CollectionUtils.isNotEmpty(item.getDimensionConfig().getDimensions())) {
                                // When the metadata configures dimensions, only those keys are
                                // kept, extracted through a JSON round trip; otherwise the full
                                // map is used.
                                childHealthMetricVo.setDimensions(JsonMapperUtils.parse(JsonMapperUtils.extractPartFromJsonByKeys(JsonMapperUtils.toJSONString(map), item.getDimensionConfig().getDimensions()), Map.class));
                            } else {
                                childHealthMetricVo.setDimensions(map);
                            }
                            // For metadata id 7, a child key is "7_" followed by the hash of the
                            // map's string form, and its parent key is "7_0".
                            childHealthMetricVo.setKey(healthMetricVo.getId() + "_" + map.toString().hashCode());
                            childHealthMetricVo.setParentKey(healthMetricVo.getId() + "_0");
                            healthMetricVos.add(childHealthMetricVo);
                        }
                    }
                    // The parent is appended after its children, so the list holds each metric's
                    // children followed by the metric itself.
                    healthMetricVo.setKey(healthMetricVo.getId() + "_0");
                    healthMetricVos.add(healthMetricVo);
                });
            }
            return healthMetricVos;
        } catch (Exception e) {
            // Failures are logged and rethrown wrapped, unlike getHealthScore, which swallows
            // them.
            log.error("HealthService metadataList is Error{}", e);
            throw new BaseException(e);
        }
    }

    /**
     * 获取指定模型下设置为非激活状态的实例名称列表，若有模型作用域的非激活状态，则targetNames为null
     *
     * @param modelId
     * @return
     */
    @Override
    public HealthStatus getModelInactiveHealth(String modelId) {
        HealthStatus healthStatus = new HealthStatus();
        healthStatus.setModelId(modelId);
        // Starts as TARGET scope and collects instance names until a model-scope record is met.
        healthStatus.setScope(ScopeEnum.TARGET.getValue());
        Example targetHealthExample = new Example(MonitorTargetHealthStatus.class);
        Example.Criteria TargetHealthCriteria = targetHealthExample.createCriteria();
        TargetHealthCriteria.andEqualTo("status", StatusEnum.inactive.getValue());
        TargetHealthCriteria.andEqualTo("modelId", modelId);
        List<MonitorTargetHealthStatus> inactiveHealthTargetList = healthMapper.selectByExample(targetHealthExample);
        for (MonitorTargetHealthStatus inactiveHealthTarget : inactiveHealthTargetList) {
            // A model-scope inactive record overrides everything: the target names become null and
            // the remaining records are skipped.
            if (ScopeEnum.MODEL.getValue() == inactiveHealthTarget.getScope().intValue()) {
                healthStatus.setScope(ScopeEnum.MODEL.getValue());
                healthStatus.setTargetNames(null);
                break;
            }
            healthStatus.getTargetNames().add(inactiveHealthTarget.getTargetName());
        }
        return healthStatus;
    }

    /**
     * 获取整个库中设置为非激活状态的模型及其实例：若有模型作用域的非激活状态，则以模型作用域的状态为准
     *
     * @return
     */
    @Override
    public Map<String, HealthStatus> getModelInactiveHealthMap() {
        Map<String, HealthStatus> modelInactiveHealthMap = Maps.newHashMap();
        Example targetHealthExample = new Example(MonitorTargetHealthStatus.class);
        Example.Criteria TargetHealthCriteria = targetHealthExample.createCriteria();
        TargetHealthCriteria.andEqualTo("status", StatusEnum.inactive.getValue());
        // Reads every inactive record across all models and folds them into one entry per model
        // id.
        List<MonitorTargetHealthStatus> inactiveHealthTargetList = healthMapper.selectByExample(targetHealthExample);
        inactiveHealthTargetList.stream().forEach(inactiveHealthTarget -> {
            HealthStatus healthStatus = modelInactiveHealthMap.get(inactiveHealthTarget.getModelId());
            if (null != healthStatus) {
                // Once an entry has model scope, later records for that model are ignored.
                if (ScopeEnum.MODEL.getValue() == healthStatus.getScope().intValue()) {
                    return;
                }
                if (ScopeEnum.MODEL.getValue() == inactiveHealthTarget.getScope().intValue()) {
                    // A model-scope record replaces an instance-scope entry. For records a
                    // (target), m (model) and b (target) in that order, the result is MODEL scope
                    // holding only m's target name, so the outcome depends on the order in which
                    // the query returns rows.
                    modelInactiveHealthMap.put(inactiveHealthTarget.getModelId(), new HealthStatus(inactiveHealthTarget.getModelId(), inactiveHealthTarget.getScope(), Lists.newArrayList(inactiveHealthTarget.getTargetName()), StatusEnum.inactive.getValue()));
                    return;
                }
                healthStatus.getTargetNames().add(inactiveHealthTarget.getTargetName());
            } else {
                // The first record seen for a model creates its entry with that record's own scope
                // and target name.
                modelInactiveHealthMap.put(inactiveHealthTarget.getModelId(), new HealthStatus(inactiveHealthTarget.getModelId(), inactiveHealthTarget.getScope(), Lists.newArrayList(inactiveHealthTarget.getTargetName()), StatusEnum.inactive.getValue()));
            }
        });
        return modelInactiveHealthMap;
    }

    @Override
    public MonitorTargetHealthStatus getHealthStatus(long accountId, String modelId, String targetName, String targetId) {
        MonitorTargetHealthStatus monitorTargetHealthStatus = new MonitorTargetHealthStatus();
        // Status and scope come from getHealth, which looks up by target name; targetId is only
        // copied into ciId.
        HealthVo health = getHealth(accountId, modelId, targetName);
        monitorTargetHealthStatus.setStatus(health.getStatus());
        monitorTargetHealthStatus.setScope(health.getScope());
        monitorTargetHealthStatus.setModelId(modelId);
        monitorTargetHealthStatus.setTargetName(targetName);
        monitorTargetHealthStatus.setCiId(targetId);
        return monitorTargetHealthStatus;
    }

    @Override
    public void deleteHealthStatusByModelNotInTargets(String modelId, List<String> targetName) {
        // Delegates the deletion of this model's records for targets not in the given name list to
        // the mapper.
        healthMapper.deleteHealthStatusByModelNotInTargets(modelId, targetName);
    }
}
