/*
 * Copies monitor template metrics into an account's metric metadata and, on request, creates
 * monitor rules for them. The listing method reads a template's metrics and attaches the metric
 * key of any non-deleted metadata already created from each one. The batch path runs in a fixed
 * order. batchInsertMetric validates the request, writes metadata, target links and Redis hashes,
 * and fills a shared metadata list and an id-to-metadata map. Only then does
 * batchInsertMonitorRule read that list and map to build rules under the account's model-scope
 * strategy and refresh the rule cache.
 */
package com.ixnodor.aops.metric.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.aops.metric.common.BaseException;
import com.ixnodor.aops.metric.constant.DeletedEnum;
import com.ixnodor.aops.metric.constant.StatusEnum;
import com.ixnodor.aops.metric.entity.Metadata;
import com.ixnodor.aops.metric.entity.MonitorRuleEntity;
import com.ixnodor.aops.metric.entity.MonitorStrategyEntity;
import com.ixnodor.aops.metric.entity.TargetMetric;
import com.ixnodor.aops.metric.enums.MetricKeyRedisMapEnum;
import com.ixnodor.aops.metric.enums.MetricTypeEnum;
import com.ixnodor.aops.metric.enums.ScopeEnum;
import com.ixnodor.aops.metric.enums.monitorrule.JointRuleConfigStatusEnum;
import com.ixnodor.aops.metric.enums.monitorrule.MonitorRuleMessageSendEnum;
import com.ixnodor.aops.metric.enums.monitorrule.MonitorRuleTypeEnum;
import com.ixnodor.aops.metric.mapper.mysql.MetadataMapper;
import com.ixnodor.aops.metric.mapper.mysql.MonitorRuleMapper;
import com.ixnodor.aops.metric.mapper.mysql.MonitorStrategyMapper;
import com.ixnodor.aops.metric.mapper.mysql.MonitorTemplateMetricMapper;
import com.ixnodor.aops.metric.mapper.mysql.TargetMetricMapper;
import com.ixnodor.aops.metric.model.AggregationConfOriginalMetric;
import com.ixnodor.aops.metric.model.AlgorithmGenericPoInfo;
import com.ixnodor.aops.metric.model.MetricMetadata;
import com.ixnodor.aops.metric.model.metadata.TemplateMetricMetadata;
import com.ixnodor.aops.metric.model.metadata.TemplateMetricMetadataParam;
import com.ixnodor.aops.metric.model.metadata.TemplateMetricResult;
import com.ixnodor.aops.metric.model.monitorTemplate.MonitorTemplateMetricVo;
import com.ixnodor.aops.metric.model.monitorrule.MetricRuleDto;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRule;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricAlgorithmCondition;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategy;
import com.ixnodor.aops.metric.service.AlgorithmService;
import com.ixnodor.aops.metric.service.HealthService;
import com.ixnodor.aops.metric.service.MonitorRuleService;
import com.ixnodor.aops.metric.service.MonitorTemplateMetricService;
import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.ixnodor.aops.metric.util.RedisUtil;
import com.ixnodor.aops.metric.util.TimeIntervalUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tk.mybatis.mapper.entity.Example;

/**
 * 模板指标Service类
 *
 */
@Service
public class MonitorTemplateMetricServiceImpl implements MonitorTemplateMetricService {
    private static final Logger log = LoggerFactory
            .getLogger(MonitorTemplateMetricServiceImpl.class);

    @Autowired
    private MonitorTemplateMetricMapper monitorTemplateMetricMapper;

    @Autowired
    private MetadataMapper metadataMapper;

    @Autowired
    private TargetMetricMapper targetMetricMapper;

    @Autowired
    private RedisUtil redisUtil;

    @Autowired
    private MonitorStrategyMapper monitorStrategyMapper;

    @Autowired
    private MonitorRuleService monitorRuleService;

    @Autowired
    private MonitorRuleMapper monitorRuleMapper;

    @Autowired
    private AlgorithmService algorithmService;

    @Autowired
    private HealthService healthService;

    /**
     * Returns the metrics of one template for a metric model. Each metric whose id already appears
     * as templateId on a live metadata row of that model gets that row's metricKey. accountId is
     * not used in either query.
     */
    @Override
    public List<MonitorTemplateMetricVo> listMonitorTemplateMetricByTemplateId(String metricModel,
                                                                               Long accountId,
                                                                               Long monitorTemplateId) {
       List<MonitorTemplateMetricVo> monitorTemplateMetrics = monitorTemplateMetricMapper.selectByMonitorTemplateId(metricModel,monitorTemplateId);
       List<Long> templateMetricIds = monitorTemplateMetrics.stream().map(MonitorTemplateMetricVo::getId).collect(
               Collectors.toList());
        // With no template metrics, the empty list is returned and no metadata query is run.
        if (CollectionUtils.isEmpty(templateMetricIds)) {
            return monitorTemplateMetrics;
        }
        //使用对应模版的指标
        Example example = new Example(Metadata.class);
        Example.Criteria criteria = example.createCriteria();
        // Only metadata of the same model, not soft-deleted, and created from one of these
        // template metric ids (stored in templateId) is matched.
        criteria.andEqualTo("metricModel",metricModel)
                .andEqualTo("isDeleted",0)
                .andIn("templateId",templateMetricIds);

        List<Metadata> metadatas =  this.metadataMapper.selectByExample(example);
        // Groups by templateId, so one template metric can map to several metadata rows.
        Map<Long,List<Metadata>> usedMetricMetadata = metadatas.stream().collect(Collectors.groupingBy(Metadata::getTemplateId));

        for (MonitorTemplateMetricVo templateMetric : monitorTemplateMetrics) {
            // Rows without a template id are skipped. The lookup below uses the row's own id,
            // which is what metadata stores as templateId.
            if (templateMetric.getTemplateId() ==null){
                continue;
            }
            List<Metadata> metadata =  usedMetricMetadata.get(templateMetric.getId());
            // When several metadata rows share one template metric, the first returned by the
            // query supplies the key. For example, rows with keys a and b yield a.
            if (metadata != null && metadata.size() > 0){
                templateMetric.setMetricKey(metadata.get(0).getMetricKey());
            }

        }
       return  monitorTemplateMetrics;
    }

    /**
     * Runs in one database transaction. Any BaseException thrown from the helpers, for example a
     * duplicate key or a Redis failure, rolls back the metadata, target-link, strategy and rule
     * inserts made so far.
     */
    @Override
    @Transactional
    public TemplateMetricResult batchInsertTemplateMetric(long accountId, long userId, TemplateMetricMetadataParam templateMetricMetadataParam) {
        TemplateMetricResult templateMetricResult = new TemplateMetricResult();
        Date date = new Date();
        List<Metadata> metadataList = Lists.newLinkedList();
        Map<Long, Metadata> metricIdMetadataMap = Maps.newHashMap();
        // Fills metadataList and metricIdMetadataMap as a side effect. The rule step below depends
        // on both, so this call must come first.
        batchInsertMetric(accountId, userId, templateMetricMetadataParam, templateMetricResult, date, metadataList, metricIdMetadataMap);
        if (templateMetricMetadataParam.getCreateMonitorRule() || templateMetricMetadataParam.getCreateHealthConfig()) {

            // Read after batchInsertMetric has removed conflicting entries from the request list,
            // so only template metrics that were actually inserted are looked up.
            List<Long> metricTemplateIds = templateMetricMetadataParam.getTemplateMetricList().stream().
                    map(MetricMetadata::getId).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(metricTemplateIds)) {
                List<MonitorTemplateMetricVo> templateMetricRuleAndHealthByIds = monitorTemplateMetricMapper.getTemplateMetricRuleAndHealthByIds(metricTemplateIds);
                // Collectors.toMap throws IllegalStateException if the mapper returns two rows
                // with the same id.
                Map<Long, MonitorTemplateMetricVo> templateMetricIdMap = templateMetricRuleAndHealthByIds.stream().collect(Collectors.toMap(MonitorTemplateMetricVo::getId, Function.identity()));
                // Only the monitor-rule flag leads to inserts here. The health flag alone just
                // triggers the lookup above.
                if (templateMetricMetadataParam.getCreateMonitorRule()) {
                    batchInsertMonitorRule(accountId, userId, templateMetricMetadataParam, templateMetricIdMap, metadataList, date, metricIdMetadataMap);
                }
            }

        }
        return templateMetricResult;
    }

    /**
     * Rejects the whole batch on duplicates inside the request. It silently drops entries whose
     * key or code already exist for the account. The rest become metadata, target links and Redis
     * hashes, and the inserted rows are left in metadataList and metricIdMetadataMap for the
     * caller.
     */
    public void batchInsertMetric(long accountId, long userId, TemplateMetricMetadataParam templateMetricMetadataParam, TemplateMetricResult templateMetricResult, Date date, List<Metadata> metadataList, Map<Long, Metadata> metricIdMetadataMap) {
        List<String> metricKeys = Lists.newArrayList();
        List<String> metricCodes = Lists.newArrayList();
        templateMetricMetadataParam.getTemplateMetricList().stream().forEach(t -> {
            // A repeat of either key or code within the request fails everything with 1030025. For
            // example, two entries with code c1 throw before anything is written.
            if (metricKeys.contains(t.getMetricKey()) || metricCodes.contains(t.getMetricCode())) {
                log.error("MetadataService batchInsertTemplateMetric metricKey or metricCode repeat");
                throw new BaseException(1030025L);
            }
            metricKeys.add(t.getMetricKey());
            metricCodes.add(t.getMetricCode());
        });
        //剔除指标key或code已存在的模板指标
        List<String> metricKeyList = metadataMapper.getMetricKeys(accountId, templateMetricMetadataParam.getMetricModel());
        List<String> metricCodesList = metadataMapper.getMetricCodes(accountId);
        Iterator<TemplateMetricMetadata> iterator = templateMetricMetadataParam.getTemplateMetricList().iterator();
        while(iterator.hasNext()) {
            TemplateMetricMetadata next = iterator.next();
            // Conflicting entries are removed from the request list itself and their codes
            // reported as failed. Later steps and the caller's id lookup therefore see only the
            // survivors.
            if(metricKeyList.contains(next.getMetricKey()) || metricCodesList.contains(next.getMetricCode())) {
                templateMetricResult.getCreateFailMetricCode().add(next.getMetricCode());
                iterator.remove();
            }
        }
        //目标指标集合
        List<TargetMetric> targetMetrics = Lists.newArrayList();
        templateMetricMetadataParam.getTemplateMetricList().stream().forEach(t -> {
            // A scope of 0 is treated as unset and becomes model scope. The changed value is also
            // what goes to Redis below.
            if (t.getMetricScope()==0){
                t.setMetricScope(ScopeEnum.MODEL.getValue());
            }
            Metadata metadata = new Metadata();
            // Copies all same-named properties from the request item; the fields set afterwards
            // override them.
            BeanUtils.copyProperties(t, metadata);
            metadata.setMetricType(MetricTypeEnum.ORIGINAL_METRIC.getValue());
            // The aggregation config records the interval both as given and in seconds.
            metadata.setAggregationConf(JsonMapperUtils.toJSONString(new AggregationConfOriginalMetric(t.getMetricInterval(), TimeIntervalUtils.toSeconds(t.getMetricInterval()), MetricTypeEnum.ORIGINAL_METRIC.getValue())));
            metadata.setTemplateId(t.getId());
            metadata.setMetricGroupId(t.getGroupId());
            metadata.setAccountId(accountId);
            metadata.setCreationUserId(userId);
            metadata.setCreationTime(date);
            metadata.setModifiedUserId(userId);
            metadata.setModifiedTime(date);
            metadata.setMetricModel(templateMetricMetadataParam.getMetricModel());
            metadata.setIsDeleted(DeletedEnum.not_delelted.getValue());
            metadataList.add(metadata);
            if (ScopeEnum.TARGET.getValue() == t.getMetricScope()) {
                // 目标指标，将目标对应的id，name等找到并放入目标集合中
                t.getTargetList().stream().forEach((target -> {
                    TargetMetric targetMetric = new TargetMetric();
                    // At this point metricId holds whatever id the metadata carries before insert,
                    // which is matched against templateId after insert and replaced with the new
                    // metadata id.
                    targetMetric.setMetricId(metadata.getId()); //metric_id
                    targetMetric.setCiId(target.getTargetId());// target_id
                    targetMetric.setTargetName(target.getTargetName());//target_name
                    targetMetrics.add(targetMetric);
                }));
            }
        });
        // 新建metadata
        if (CollectionUtils.isNotEmpty(metadataList)) {
            // The insert count must equal the surviving request size. Any shortfall aborts with
            // 1030006 and rolls back.
            int i = metadataMapper.insertList(metadataList);
            if (i != templateMetricMetadataParam.getTemplateMetricList().size()) {
                log.error("MetadataService batchInsertTemplateMetric insertList fail");
                throw new BaseException(1030006L);
            }
            // Keys the map by the ids set on the entities after insertList. The rule step looks
            // metadata up by these ids.
            metadataList.stream().forEach(m -> metricIdMetadataMap.put(m.getId(), m));
            // Replaces each link's placeholder metric id with the id of the metadata inserted for
            // the same template metric. A link with no match keeps its placeholder.
            targetMetrics.forEach(tm -> metadataList.stream().filter(m -> tm.getMetricId().equals(m.getTemplateId())).findFirst().ifPresent(m -> tm.setMetricId(m.getId())));
            // 保存目标指标关联表，批量插入
            if (CollectionUtils.isNotEmpty(targetMetrics)) {
                // Any failure of the link insert is reported as 1030006, which also rolls back the
                // metadata insert.
                try {
                    targetMetricMapper.insertList(targetMetrics);

                } catch (Exception e) {
                    log.error("MetadataService batchInsertTemplateMetric insertList fail");
                    throw new BaseException(1030006L);
                }
            }
            // One Redis hash per metric, keyed model + "_" + metricKey. For example, model host
            // and key cpu gives host_cpu. Scope is stored as a string, and the target list as JSON
            // only for target-scope metrics.
            Map<Object, Map<String, Object>> metricKeyInfoMap = Maps.newHashMap();
            templateMetricMetadataParam.getTemplateMetricList().stream().forEach(t -> {
                Map<String, Object> map = Maps.newHashMap();
                map.put(MetricKeyRedisMapEnum.MODEL.getValue(), templateMetricMetadataParam.getMetricModel());
                map.put(MetricKeyRedisMapEnum.TARGET_KEY.getValue(), t.getMetricCode());
                map.put(MetricKeyRedisMapEnum.METRICNAME.getValue(), t.getMetricName());
                map.put(MetricKeyRedisMapEnum.TARGETKEY.getValue(), t.getMetricKey());
                map.put(MetricKeyRedisMapEnum.SCOPE.getValue(), t.getMetricScope() + "");
                if (t.getMetricScope() == ScopeEnum.TARGET.getValue()) {
                    String s = JSONArray.toJSONString(t.getTargetNames());
                    map.put(MetricKeyRedisMapEnum.TARGET_LIST.getValue(), s);
                }
                metricKeyInfoMap.put(templateMetricMetadataParam.getMetricModel()
                        + "_" + t.getMetricKey(), map);
            });
            if (MapUtils.isNotEmpty(metricKeyInfoMap)) {
                // A failed pipelined write throws 1020000, rolling back the database inserts of
                // this transaction.
                boolean setSuccess = redisUtil.hmsetPipelined(metricKeyInfoMap);
                if (!setSuccess) {
                    log.error("MetadataService set Redis fail");
                    throw new BaseException(1020000L);
                }
            }

        }
    }

    /**
     * Creates one monitor rule for every inserted metric whose template carries a non-empty rule.
     * Each rule is attached to the account's model-scope strategy for this model, which is created
     * first if missing. After the rule insert, each rule's cache entry is refreshed.
     */
    private void batchInsertMonitorRule(long accountId, long userId, TemplateMetricMetadataParam templateMetricMetadataParam, Map<Long, MonitorTemplateMetricVo> templateMetricIdMap, List<Metadata> metadataList, Date date, Map<Long, Metadata> metricIdMetadataMap) {
        long count = 0;
        //监控策略
        MonitorStrategyEntity monitorStrategyEntity;
        // Looks for the account's live model-scope strategy for this model. Any query error,
        // including more than one match, is rethrown as BaseException.
        try {
            Example exampleMonitorStrategy = new Example(MonitorStrategyEntity.class);
            Example.Criteria criteriaMonitorStrategy = exampleMonitorStrategy.createCriteria();
            criteriaMonitorStrategy.andEqualTo("accountId", accountId);
            criteriaMonitorStrategy.andEqualTo("strategyScope", ScopeEnum.MODEL.getValue());
            criteriaMonitorStrategy.andEqualTo("modelId", templateMetricMetadataParam.getMetricModel());
            criteriaMonitorStrategy.andEqualTo("isDeleted", DeletedEnum.not_delelted.getValue());
            monitorStrategyEntity = (MonitorStrategyEntity)monitorStrategyMapper.selectOneByExample(exampleMonitorStrategy);
        } catch (Exception e) {
            log.error("MonitorTemplateMetricService batchInsertTemplateMetric getMonitorStrategyCount fail, error is [{}]", e);
            throw new BaseException(e);
        }
        // With no strategy yet, an inactive one named after the model is inserted. Its id is then
        // used as every new rule's monitorStrategyId.
        if (null == monitorStrategyEntity) {
            monitorStrategyEntity = new MonitorStrategyEntity();
            monitorStrategyEntity.setName(templateMetricMetadataParam.getModelName() + "模版监控策略");
            monitorStrategyEntity.setModelId(templateMetricMetadataParam.getMetricModel());
            monitorStrategyEntity.setAccountId(accountId);
            monitorStrategyEntity.setIsDeleted(DeletedEnum.not_delelted.getValue());
            monitorStrategyEntity.setStatus(StatusEnum.inactive.getValue());
            monitorStrategyEntity.setHealthRunStatus(StatusEnum.active.getValue());
            monitorStrategyEntity.setCreationUserId(userId);
            monitorStrategyEntity.setCreationTime(date);
            monitorStrategyEntity.setModifiedUserId(userId);
            monitorStrategyEntity.setModifiedTime(date);
            monitorStrategyEntity.setStrategyScope(ScopeEnum.MODEL.getValue());
            long res = monitorStrategyMapper.insert(monitorStrategyEntity);
            // Any insert result below 1 aborts with 1040004 and rolls back the transaction.
            if (res < 1) {
                log.error("MonitorTemplateMetricService insert monitorStrategyEntity fail, monitorStrategyEntity is {}", monitorStrategyEntity);
                throw new BaseException(1040004L);
            }
        }
        //查询异常检测算法相关
        Map<String, AlgorithmGenericPoInfo> algorithmGenericPoInfoMap = Maps.newHashMap();
        // Algorithms are indexed by englishName&version, for example iforest&1.0, to match the
        // name and version stored in a template's algorithm condition.
        List<AlgorithmGenericPoInfo> algorithmGenericPoInfoList = algorithmService.selectAlgorithm(110L, "zh_CN");
        if (CollectionUtils.isNotEmpty(algorithmGenericPoInfoList)) {
            algorithmGenericPoInfoList.stream().forEach(algorithmGenericPoInfo ->
                    algorithmGenericPoInfoMap.put(algorithmGenericPoInfo.getAlgorithmEnglishName() + "&"
                            + algorithmGenericPoInfo.getAlgorithmVersion(), algorithmGenericPoInfo));
        }
        List<MonitorRuleEntity> monitorRuleEntityList = Lists.newArrayList();
        // A copy that is not reassigned, so the lambda below can read the strategy.
        MonitorStrategyEntity finalMonitorStrategyEntity = monitorStrategyEntity;
        metadataList.stream().forEach(m -> {
            MonitorTemplateMetricVo monitorTemplateMetricVo = templateMetricIdMap.get(m.getTemplateId());
            // Metrics whose template has no rule text, or that are missing from the lookup map,
            // get no rule.
            if ((null != monitorTemplateMetricVo) && StringUtils.isNotEmpty(monitorTemplateMetricVo.getMetricRule())) {
                // The stored rule is Java-escaped JSON, so it is unescaped before parsing. The
                // algorithm condition below is parsed as that parse gives it, and stored filled in.
                MetricRuleDto metricRuleDto = JSONObject.parseObject(StringEscapeUtils.unescapeJava(monitorTemplateMetricVo.getMetricRule()), MetricRuleDto.class);
                if (MonitorRuleTypeEnum.ALGORITHM.getType() == (metricRuleDto.getRuleType())) {
                    MetricAlgorithmCondition metricAlgorithmCondition = JSONObject.parseObject(metricRuleDto.getCondition(), MetricAlgorithmCondition.class);
                    AlgorithmGenericPoInfo algorithmGenericPoInfo = algorithmGenericPoInfoMap.get(metricAlgorithmCondition.getAlgorithmEnglishName() + "&" + metricAlgorithmCondition.getAlgorithmVersion());
                    // When no algorithm matches the name and version, the condition is still
                    // re-serialized, but without primary id or parameters.
                    if (null != algorithmGenericPoInfo) {
                        metricAlgorithmCondition.setAlgorithmPrimaryId(algorithmGenericPoInfo.getAlgorithmId());
                        metricAlgorithmCondition.setParametersJson(algorithmGenericPoInfo.getParametersJson());
                    }
                    metricRuleDto.setCondition(JSONObject.toJSONString(metricAlgorithmCondition));
                }
                // New rules start inactive, with message sending on, a normal joint config status,
                // and the metric's own interval as alert interval.
                MonitorRuleEntity monitorRuleEntity = new MonitorRuleEntity();
                monitorRuleEntity.setCondition(metricRuleDto.getCondition());
                monitorRuleEntity.setRuleType(metricRuleDto.getRuleType());
                monitorRuleEntity.setConfig(metricRuleDto.getConfig());
                monitorRuleEntity.setMetricId(m.getId());
                monitorRuleEntity.setMonitorStrategyId(finalMonitorStrategyEntity.getId());
                monitorRuleEntity.setRunStatus(StatusEnum.inactive.getValue());
                monitorRuleEntity.setDescription("");
                monitorRuleEntity.setAlertInterval(m.getMetricInterval());
                monitorRuleEntity.setIsDeleted(DeletedEnum.not_delelted.getValue());
                monitorRuleEntity.setHealthRunStatus(StatusEnum.active.getValue());

                monitorRuleEntity.setAccountId(accountId);
                monitorRuleEntity.setCreationUserId(userId);
                monitorRuleEntity.setCreationTime(date);
                monitorRuleEntity.setModifiedUserId(userId);
                monitorRuleEntity.setModifiedTime(date);
                monitorRuleEntity.setMessageSend(MonitorRuleMessageSendEnum.SEND.getValue());
                monitorRuleEntity.setJointConfigStatus(JointRuleConfigStatusEnum.NORMAL.getValue());

                monitorRuleEntityList.add(monitorRuleEntity);
            }
        });
        if (CollectionUtils.isNotEmpty(monitorRuleEntityList)) {
            int i = monitorRuleMapper.insertList(monitorRuleEntityList);
            // Only a non-positive count is treated as failure; a partial insert count is not
            // compared with the list size.
            if (i <= 0) {
                log.error("MonitorTemplateMetricService insert monitorRuleList fail, monitorRuleList is {}", monitorRuleEntityList);
                throw new BaseException(1040003L);
            }
            // Refreshes the cache for each rule using the id set by insertList. The rule's
            // metadata is found by metric id, and a fresh inactive model-scope strategy with an
            // empty list is passed in.
            monitorRuleEntityList.stream().forEach(r -> {
                MonitorRule monitorRule = new MonitorRule();
                BeanUtils.copyProperties(r, monitorRule);
                Metadata metadata = metricIdMetadataMap.get(r.getMetricId());
                MonitorStrategy monitorStrategy = new MonitorStrategy(StatusEnum.inactive.getValue(),
                        ScopeEnum.MODEL.getValue(), Lists.newArrayList());
                monitorRuleService.updateMonitorRuleCache(r.getId(), accountId, monitorRule, monitorStrategy, metadata);
            });

        }
    }


}
