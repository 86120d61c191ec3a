/*
 * Decides, for one joint monitor rule, whether each target is alerting or has recovered, by
 * combining the latest alert records that several single rules have cached in Redis. run loads
 * each member rule's cached records through getJointRulesAlertDataList, groups them by target name
 * and submits one task per target to the alert-judge thread pool. Each task pairs the records of
 * the different rules into combined points with getJointRuleAlertDataPoints. judge then derives a
 * joint level for each point under the configured trigger type and passes it through judgeRecovery
 * before a message is sent. All tasks share one concurrent map of alert timestamps read from the
 * joint rule's own LAP hash, and run writes that map back only after every task has finished.
 */
package com.ixnodor.aops.metric.job.alertjudge;

import com.ixnodor.aops.metric.common.MetricBeanFactory;
import com.ixnodor.aops.metric.configuration.AlertJudgeConfiguration;
import com.ixnodor.aops.metric.constant.StatusEnum;
import com.ixnodor.aops.metric.entity.OriginalMetricMetadata;
import com.ixnodor.aops.metric.enums.monitorrule.AlertLevelLanguageEnum;
import com.ixnodor.aops.metric.enums.monitorrule.MonitorRuleMessageSendEnum;
import com.ixnodor.aops.metric.model.MetricMetadata;
import com.ixnodor.aops.metric.model.monitorrule.JointRuleAlertDataModel;
import com.ixnodor.aops.metric.model.monitorrule.JointRuleAlertDataPoint;
import com.ixnodor.aops.metric.model.monitorrule.JointRuleCondition;
import com.ixnodor.aops.metric.model.monitorrule.JointRuleConditionData;
import com.ixnodor.aops.metric.model.monitorrule.JointSingleRuleAlertDataModel;
import com.ixnodor.aops.metric.model.monitorrule.MonitorAlertLevel;
import com.ixnodor.aops.metric.model.monitorrule.MonitorConfig;
import com.ixnodor.aops.metric.model.monitorrule.MonitorJointRuleConfig;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRule;
import com.ixnodor.aops.metric.model.monitorrule.alert.AlertDataPoint;
import com.ixnodor.aops.metric.model.monitorrule.alert.JointAlertRuleData;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricJointRuleCondition;
import com.ixnodor.aops.metric.service.MetadataService;
import com.ixnodor.aops.metric.service.impl.MetadataServiceImpl;
import com.ixnodor.aops.metric.util.CaffeineRedisCache;
import com.ixnodor.aops.metric.util.CustomMetricUtils;
import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.ixnodor.aops.metric.util.RedisUtil;
import com.ixnodor.aops.metric.util.TimeIntervalUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.core.KafkaTemplate;

/**
 * 联合告警判断
 */
public class JointAlertRuleJudgeJob extends MonitorRuleJudgeJob {

    private static final Logger log = LoggerFactory.getLogger(JointAlertRuleJudgeJob.class);

    /**
     * Resolved from the bean factory as soon as the job object is created, not when run starts.
     */
    private MetadataService metadataService = (MetadataServiceImpl) MetricBeanFactory.getBean(MetadataService.class);

    /**
     * Only forwards every argument to the parent job; run reads the inherited fields such as
     * alertTime, monitorRule, redisUtil, alertJudgeConfiguration and alertThreadPoolFactory.
     */
    public JointAlertRuleJudgeJob(long alertTime,
                                  List<OriginalMetricMetadata> originalMetricMetadataList,
                                  List<MetricMetadata> metricMetadataList,
                                  MonitorRule monitorRule,
                                  RedisUtil redisUtil,
                                  KafkaTemplate<String, Object> kafkaTemplate,
                                  AlertJudgeConfiguration alertJudgeConfiguration,
                                  long interval,
                                  AlertThreadPoolFactory alertThreadPoolFactory,
                                  CaffeineRedisCache caffeineRedisCache,
                                  CustomMetricUtils customMetricUtils) {
        super(alertTime, originalMetricMetadataList, metricMetadataList, monitorRule, redisUtil,
                kafkaTemplate, alertJudgeConfiguration, interval, alertThreadPoolFactory, caffeineRedisCache, customMetricUtils);
    }

    @Override
    public void run() {
        // Every early return below ends the run without reading or writing the joint rule's Redis
        // hash. Any exception is caught at the bottom, where only its message is logged.
        try {
            // 规则配置
            MonitorConfig config = this.monitorRule.getMonitorConfig();
            if (ObjectUtils.isEmpty(config)) {
                return;
            }

            // 获取联合规则中所有规则Id
            List<MonitorJointRuleConfig> ruleValue = config.getRuleValue();
            if (CollectionUtils.isEmpty(ruleValue)) {
                return;
            }
            // The rule ids keep the order of the config entries, and their count is what judge
            // later requires of each combined point: one record per member rule.
            List<Long> ruleIds = ruleValue.stream().map(MonitorJointRuleConfig::getRuleId).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(ruleIds)) {
                return;
            }

            // 判断当前联合规则状态是否处于激活状态
            if (StatusEnum.active.getValue() != monitorRule.getRunStatus()) {
                return;
            }

            // Only the first metadata entry is used; it supplies the target names and, at the end,
            // the metric interval used for the Redis expiry.
            MetricMetadata metricMetadata = this.metricMetadataList.get(0);
            if (metricMetadata == null) {
                return;
            }
            List<String> targetNames = metricMetadata.getTargetNames();
            if (CollectionUtils.isEmpty(targetNames)) {
                return;
            }

            // 每条规则对应的告警数据
            ConcurrentHashMap<Long, ConcurrentHashMap<String, Object>> ruleIdAlertDataMap = new ConcurrentHashMap<>();

            // 联合告警所有的告警数据
            List<JointRuleAlertDataModel> jointRuleAlertDataModelList = Lists.newArrayList();

            // 获取每条规则对应的告警数据
            getJointRulesAlertDataList(ruleIds, targetNames, ruleIdAlertDataMap, jointRuleAlertDataModelList);
            if (CollectionUtils.isEmpty(jointRuleAlertDataModelList)) {
                return;
            }
            if (MapUtils.isEmpty(ruleIdAlertDataMap)) {
                return;
            }
            // At least two member rules must have a non-empty cached hash, because
            // ruleIdAlertDataMap only receives rules whose hash had entries. With one such rule
            // there is nothing to join.
            if (ruleIdAlertDataMap.size() < 2) {
                // 联合规则中有规则未命中，直接返回，无任何待处理的数据
                return;
            }

            // 按照对象分组
            Map<String, List<JointRuleAlertDataModel>> dataTargetGroup = jointRuleAlertDataModelList.stream()
                    .filter(jointRuleAlertDataModel -> StringUtils.isNotEmpty(jointRuleAlertDataModel.getTargetName()))
                    .collect(Collectors.groupingBy(JointRuleAlertDataModel::getTargetName));

            // 判断每个对象是否恢复
            ConcurrentHashMap<String, Object> alertPointMap = this.getAlertPointMap(redisUtil.getRedisKey(this.monitorRule.getId().toString(), "LAP"));

            // 获取联合规则的配置
            MetricJointRuleCondition metricJointRuleCondition = (MetricJointRuleCondition) this.monitorRule.getMonitorCondition();
            // The monitor condition is cast to the joint-rule condition type, so its alert level
            // list describes, per joint level, which level each member rule must reach.
            List<MonitorAlertLevel> monitorAlertLevelList = metricJointRuleCondition.getMonitorAlertLevelList();

            // 获取联合规则回复告警标识，1表示回复告警
            MonitorConfig monitorConfig = this.monitorRule.getMonitorConfig();
            // Collectors.toMap throws on a duplicate rule id or a null reply state; the outer
            // catch then logs the error and the run ends.
            Map<Long, Long> replyAlertStateMap = monitorConfig.getRuleValue()
                    .stream()
                    .collect(Collectors.toMap(MonitorJointRuleConfig::getRuleId, MonitorJointRuleConfig::getReplyAlertState));

            // 获取联合规则告警等级配置，存放到jointRuleConditionDataList中
            List<JointRuleConditionData> jointRuleConditionDataList = Lists.newArrayList();
            // Flattens the level config into one entry per member-rule condition that names an
            // alert level. Each entry holds the joint level, the member rule id and that alert
            // level's numeric code. For example, a joint level with conditions for rules 7 and 9
            // yields two entries that share the same joint level.
            for (MonitorAlertLevel monitorAlertLevel : monitorAlertLevelList) {
                List<JointRuleCondition> list = monitorAlertLevel.getRuleValue();
                for (JointRuleCondition jointRuleCondition : list) {
                    if (StringUtils.isNotEmpty(jointRuleCondition.getAlertLevel())) {
                        JointRuleConditionData jointRuleConditionData = new JointRuleConditionData();
                        jointRuleConditionData.setRuleLevel(monitorAlertLevel.getLevel());
                        jointRuleConditionData.setAlertLevel(jointRuleCondition.getAlertLevel());
                        jointRuleConditionData.setRuleId(jointRuleCondition.getRuleId());
                        Integer alertNumber = AlertLevelLanguageEnum.getCodeByLevel(jointRuleCondition.getAlertLevel());
                        // A level name that AlertLevelLanguageEnum does not know gets the number
                        // 0.
                        jointRuleConditionData.setAlertNumber((alertNumber == null) ? 0 : alertNumber);
                        jointRuleConditionDataList.add(jointRuleConditionData);
                    }
                }
            }
            if (CollectionUtils.isEmpty(jointRuleConditionDataList)) {
                return;
            }

            // 将联合规则告警等级配置按规则id分组
            Map<Long, List<JointRuleConditionData>> ruleConditionDataMap = jointRuleConditionDataList.stream().collect(Collectors.groupingBy(JointRuleConditionData::getRuleId));

            // The oldest judge start time still accepted, three of the longest member-rule
            // intervals back from alertTime. For example, alertTime 10000 and an interval of 60
            // give 10000 - 180 = 9820.
            long alertPointTime = this.alertTime - this.monitorRule.getMaxRuleAlertInterval() * 3L;
            // 最大延迟时间
            long maxDelayTime = monitorRule.getMaxDelayTime();
            // A positive max delay moves the limit further back. In the example above, a delay of
            // 30 gives 9790, so a record whose judge began at 9800 still counts.
            if (maxDelayTime > 0) {
                // 判断告警的时间点是否已经恢复
                // 只能根据历史告警点的告警时间，小于最大延迟时间+规则告警间隔*3，才会进入到联合规则告警判断中
                // 无数据之类的规则告警时间点不固定，通过redis缓存的值来判断，所以误差为规则配置的最大延迟时间
                alertPointTime -= maxDelayTime;
            }

            // 联合规则告警判断
            List<Future> futureList = Lists.newArrayList();
            // One task per target name. Every task reads and updates the same alertPointMap loaded
            // above from the joint rule's LAP hash, which is why that map is a ConcurrentHashMap.
            ExecutorService executorService = this.alertThreadPoolFactory.getAlertJudgeThreadPool();
            for (String item : targetNames) {
                // Copied into a local that is never reassigned, because the lambda cannot capture
                // alertPointTime after the delay adjustment reassigned it.
                long finalAlertPointTime = alertPointTime;
                Future future = executorService.submit(() -> {
                    // 获取每个target所对应的联合规则告警数据
                    List<JointRuleAlertDataModel> jointRuleAlertDataModels = dataTargetGroup.get(item);
                    // A target that no cached key contained has no group, so its task ends without
                    // judging or touching alertPointMap.
                    if (CollectionUtils.isEmpty(jointRuleAlertDataModels)) {
                        return;
                    }
                    // Grouping by rule id lets getJointRuleAlertDataPoints tell which member rules
                    // cached more than one dimension key for this target.
                    Map<Long, List<JointRuleAlertDataModel>> ruleIdMap = jointRuleAlertDataModels
                            .stream()
                            .collect(Collectors.groupingBy(JointRuleAlertDataModel::getRuleId));

                    // The result is null if building the points throws early; judge treats null
                    // the same as an empty list.
                    List<JointRuleAlertDataPoint> resultAlertDataList = this.getJointRuleAlertDataPoints(jointRuleAlertDataModels, ruleIdMap);

                    // 根据告警数据和等级配置进行告警
                    this.judge(ruleIds, alertPointMap, item, resultAlertDataList, ruleConditionDataMap, replyAlertStateMap, finalAlertPointTime, monitorConfig);
                });
                futureList.add(future);
            }
            // Waiting on each future makes every task's updates to alertPointMap complete before
            // the map is saved. A failed task is only logged and the others still count.
            for (Future future : futureList) {
                try {
                    future.get();
                } catch (Exception e) {
                    log.error("JointAlertRuleJudgeJob future.get() fail, error is ", e);
                }
            }

            // 保存当前联合规则的告警情况到redis中
            if (MapUtils.isNotEmpty(alertPointMap)) {
                // The map is written back under the same LAP key. The time argument is the metric
                // interval in seconds plus the configured alert expire seconds, so entries for
                // targets that stop alerting are not kept indefinitely.
                this.redisUtil.hmset(this.redisUtil.getRedisKey(this.monitorRule.getId().toString(), "LAP"), alertPointMap, TimeIntervalUtils.toSeconds(metricMetadata.getMetricInterval()) + this.alertJudgeConfiguration.getAlertExpireSeconds());
            }

        } catch (Exception e) {
            // Only the exception message is logged, with the rule's toString, not the stack trace.
            log.error("JointAlertRuleJudgeJob monitorRule[{}] ，run error {}.", this.monitorRule.toString(), e.getMessage());
        }
    }

    /**
     * 获取每条规则对应的告警数据
     *
     * @param ruleIds                  规则id列表
     * @param targetNames              target列表
     * @param ruleIdAlertDataMap       保存每条规则对应的告警数据的对象
     * @param jointRuleAlertDataModels 联合规则所有的告警数据
     */
    private void getJointRulesAlertDataList(List<Long> ruleIds,
                                            List<String> targetNames,
                                            ConcurrentHashMap<Long, ConcurrentHashMap<String, Object>> ruleIdAlertDataMap,
                                            List<JointRuleAlertDataModel> jointRuleAlertDataModels) {
        // For each member rule, the map that getAlertPointMap returns for the rule's LAP_DATA key
        // is read. Each field is a target or target-plus-dimensions key, and each value is a JSON
        // AlertDataPoint written when that single rule judged.
        ruleIds.forEach(obj -> {
            ConcurrentHashMap<String, Object> alertDataPointMap = this.getAlertPointMap(this.redisUtil.getRedisKey(obj.toString(), "LAP_DATA"));
            if (MapUtils.isNotEmpty(alertDataPointMap)) {
                alertDataPointMap.forEach((k, v) -> {
                    // A new model is made for every field, recording which member rule it came
                    // from and the raw key that later pairs records across rules.
                    JointRuleAlertDataModel jointRuleAlertDataModel = new JointRuleAlertDataModel();
                    jointRuleAlertDataModel.setRuleId(obj);
                    // 多维度的时候key为： target_维度1_维度2 ，确保每个对象，在同一个维度组合下，字符串是唯一的
                    jointRuleAlertDataModel.setTargetNameDimension(k);
                    for (String item : targetNames) {
                        // The target is matched by substring, and when several target names are
                        // contained in the key the longest one wins. An entry with no
                        // match keeps an empty target name and is dropped by the grouping in run.
                        if (k.contains(item) && item.length() > StringUtils.length(jointRuleAlertDataModel.getTargetName())) {
                            jointRuleAlertDataModel.setTargetName(item);
                        }
                    }
                    // A field with an empty value yields no model. The rule's map is still put
                    // into ruleIdAlertDataMap below, so it still counts toward the two-rule
                    // minimum in run.
                    if (ObjectUtils.isNotEmpty(v)) {
                        // The cached point supplies the values judge needs: the abnormal level
                        // that decides the joint level, and the judge begin time that decides
                        // whether the record is too old.
                        AlertDataPoint alertDataHistoryPoint = JsonMapperUtils.parseNoUnescape(v.toString(), AlertDataPoint.class);
                        jointRuleAlertDataModel.setRawMetric(alertDataHistoryPoint.getRawMetric());
                        jointRuleAlertDataModel.setMetricKey(alertDataHistoryPoint.getMetricKey());
                        jointRuleAlertDataModel.setMetricName(alertDataHistoryPoint.getMetricName());
                        jointRuleAlertDataModel.setAbnormalLevel(alertDataHistoryPoint.getAbnormalLevel());
                        jointRuleAlertDataModel.setRuleType(alertDataHistoryPoint.getMonitorRuleType());
                        jointRuleAlertDataModel.setTimestamp(alertDataHistoryPoint.getTimestamp());
                        jointRuleAlertDataModel.setJudgeBeginTime(alertDataHistoryPoint.getJudgeBeginTime());
                        Integer abnormalLevelNumber = AlertLevelLanguageEnum.getCodeByLevel(alertDataHistoryPoint.getAbnormalLevel());
                        // The numeric level code is kept beside the name so that judge can compare
                        // the record's level with the configured condition numbers. An unknown
                        // name gives 0.
                        jointRuleAlertDataModel.setAbnormalLevelNumber((abnormalLevelNumber == null) ? 0 : abnormalLevelNumber);
                        jointRuleAlertDataModel.setDimension(alertDataHistoryPoint.getDimension());
                        jointRuleAlertDataModels.add(jointRuleAlertDataModel);
                    }
                });
                // Only rules whose map is non-empty are stored, so the size of this map is the
                // number of member rules that produced any cache entry.
                ruleIdAlertDataMap.put(obj, alertDataPointMap);
            }
        });
    }

    /**
     * 根据单条规则告警数据列表和联合规则配置的告警等级，来确定当前联合规则的告警等级
     *
     * @param ruleIds             规则id列表
     * @param alertPointMap       告警点
     * @param item                公共target
     * @param resultAlertDataList 告警数据
     * @param ruleConditionDataMap    保存单条规则的告警等级
     * @param replyAlertStateMap  保存恢复标识
     * @param alertPointTime      告警判断的时间
     */
    private void judge(List<Long> ruleIds,
                       ConcurrentHashMap<String, Object> alertPointMap,
                       String item,
                       List<JointRuleAlertDataPoint> resultAlertDataList,
                       Map<Long, List<JointRuleConditionData>> ruleConditionDataMap,
                       Map<Long, Long> replyAlertStateMap,
                       long alertPointTime,
                       MonitorConfig monitorConfig) {
        // The catch covers the whole loop, so an exception on one point ends judging for every
        // remaining point of this target.
        try {
            if (CollectionUtils.isEmpty(resultAlertDataList)) {
                return;
            }

            // 获取联合规则触发方式(1：全部满足才告警；其他：任一满足就告警)
            Integer triggerType = monitorConfig.getTriggerType();

            for (JointRuleAlertDataPoint jointRuleAlertDataPoint : resultAlertDataList) {
                List<JointRuleAlertDataModel> alertRulePointList = jointRuleAlertDataPoint.getAlertRule();

                // The keys of the point's records, in record order; joined below, they identify
                // this combination of dimensions in judgeRecovery.
                List<String> targetNameDimensionList = alertRulePointList.stream().map(JointRuleAlertDataModel::getTargetNameDimension).collect(Collectors.toList());

                String dimension = "";
                List<JointRuleAlertDataModel> dimensionJointRuleAlertDataModelList =
                        alertRulePointList.stream().filter(obj -> StringUtils.isNotEmpty(obj.getDimension())).collect(Collectors.toList());
                List<String> dimensionList = Lists.newArrayList();
                if (CollectionUtils.isNotEmpty(dimensionJointRuleAlertDataModelList)) {
                    dimensionList = dimensionJointRuleAlertDataModelList.stream().map(JointRuleAlertDataModel::getDimension).collect(Collectors.toList());
                }
                // The message dimension is the only distinct non-empty dimension, or else the
                // longest one. For example, {"a", "ab_c"} gives "ab_c". Because the comparison is
                // strictly greater, the first of two equally long values wins.
                if (CollectionUtils.isNotEmpty(dimensionList)) {
                    List<String> dimensionStrList = dimensionList.stream().distinct().collect(Collectors.toList());
                    if (dimensionStrList.size() == 1) {
                        dimension = dimensionStrList.get(0);
                    } else {
                        String maxLengthDimension = "";
                        int maxLength = 0;
                        for (String str : dimensionStrList) {
                            if (str.length() > maxLength) {
                                maxLength = str.length();
                                maxLengthDimension = str;
                            }
                        }
                        dimension = maxLengthDimension;
                    }
                }

                // For example, records keyed "h1_d1" and "h1" give "h1_d1_h1". judgeRecovery
                // hashes this string into the recovery key.
                String targetNameDimension = String.join("_", targetNameDimensionList);
                int size = alertRulePointList.size();
                // A point is judged only when it holds exactly one entry per configured rule id.
                // On a count mismatch only this point is skipped.
                if (size != ruleIds.size()) {
                    // 规则告警数量不一致，直接跳出，不做下面的判断。
                    continue;
                }
                List<JointSingleRuleAlertDataModel> currentSingleAlertDataModelList = Lists.newArrayList();
                List<JointAlertRuleData> jointAlertRuleDataList = Lists.newArrayList();
                // Metric keys are appended with no separator, in record order, and become the
                // point's single metric key.
                StringBuffer metricKeys = new StringBuffer();
                for (JointRuleAlertDataModel jointRuleAlertDataModel : alertRulePointList) {
                    // 获取规则对应的联合规则配置
                    List<JointRuleConditionData> jointRuleConditionDataList = ruleConditionDataMap.get(jointRuleAlertDataModel.getRuleId());

                    // 告警
                    String alertDataPointHistoryLevel = jointRuleAlertDataModel.getAbnormalLevel();
                    // Exactly one single-rule result is built per record, so the list below has as
                    // many entries as there are member rules.
                    JointSingleRuleAlertDataModel jointSingleRuleAlertDataModel = new JointSingleRuleAlertDataModel();
                    jointSingleRuleAlertDataModel.setSingleRuleId(jointRuleAlertDataModel.getRuleId());
                    Long replyAlertState = replyAlertStateMap.get(jointRuleAlertDataModel.getRuleId());
                    jointSingleRuleAlertDataModel.setReplyAlertState(replyAlertState);

                    long judgeBeginTimeHistory = jointRuleAlertDataModel.getJudgeBeginTime();

                    // A record whose judging began before the window limit is treated as not
                    // alerting. With a limit of 9790, a record that began at 9700 gets no level
                    // and number 0.
                    if (alertPointTime > judgeBeginTimeHistory) {
                        // 上一个告警点的告警时间起始点，已经小于 当前判断的告警时间起始点alertPointTime，无需再继续判断。
                        jointSingleRuleAlertDataModel.setCurrentAlertLevel(null);
                        jointSingleRuleAlertDataModel.setCurrentAlertLevelNumber(0);
                    } else {
                        // A record with no abnormal level means that rule is not alerting, so it
                        // contributes no level.
                        if (StringUtils.isEmpty(alertDataPointHistoryLevel)) {
                            // 历史不告警，直接跳出，不用判断当前规则等级是否由告警变为不告警
                            jointSingleRuleAlertDataModel.setCurrentAlertLevel(null);
                            jointSingleRuleAlertDataModel.setCurrentAlertLevelNumber(0);
                        } else {
                            List<JointRuleConditionData> currentList = Lists.newArrayList();
                            // 先判断历史，有没有低于该联合规则中配置的等级（数字越小越严重）
                            for (JointRuleConditionData jointRuleConditionData : jointRuleConditionDataList) {
                                // A condition qualifies when its number is not greater than the
                                // record's number. With conditions numbered 1 and 3, a record at 2
                                // qualifies only the condition numbered 1, while a record at 3
                                // qualifies both.
                                if (jointRuleConditionData.getAlertNumber() <= jointRuleAlertDataModel.getAbnormalLevelNumber()) {
                                    currentList.add(jointRuleConditionData);
                                }
                            }

                            if (CollectionUtils.isEmpty(currentList)) {
                                // 如果历史告警没有低于联合规则配置的等级，则需要单独判断告警恢复情况
                                jointSingleRuleAlertDataModel.setCurrentAlertLevel(null);
                                jointSingleRuleAlertDataModel.setCurrentAlertLevelNumber(0);
                            } else {
                                // 有低于该联合规则中配置的等级，则直接返回最严重的等级A（数字越大，越不严重），找到自己targetDim的对应等级B...（数字越小越严重），A<=B
                                JointRuleConditionData jointRuleConditionData = new JointRuleConditionData();
                                // The qualifying condition with the largest number is taken, so a
                                // record at 3 against conditions 1 and 3 gets the joint level tied
                                // to 3. The orElse fallback is not reached, because currentList
                                // was checked as non-empty just above.
                                JointRuleConditionData minJointRuleConditionData = currentList.stream()
                                        .max(Comparator.comparing(JointRuleConditionData::getAlertNumber))
                                        .orElse(jointRuleConditionData);
                                jointSingleRuleAlertDataModel.setCurrentAlertLevel(minJointRuleConditionData.getRuleLevel());
                                jointSingleRuleAlertDataModel.setCurrentAlertLevelNumber(minJointRuleConditionData.getAlertNumber());
                            }
                        }
                    }
                    currentSingleAlertDataModelList.add(jointSingleRuleAlertDataModel);

                    // 联合告警的单条规则详情
                    JointAlertRuleData jointAlertRuleData = new JointAlertRuleData();
                    // Per-rule details attached to the outgoing point carry the record's own level
                    // and raw value, whatever level the joint judgement produced.
                    jointAlertRuleData.setRuleType(jointRuleAlertDataModel.getRuleType());
                    // 阈值保存实际值
                    if (StringUtils.isNotEmpty(jointRuleAlertDataModel.getRawMetric())) {
                        jointAlertRuleData.setRawMetric(jointRuleAlertDataModel.getRawMetric());
                    }
                    jointAlertRuleData.setReplyAlertState(replyAlertState);
                    jointAlertRuleData.setMetricName(jointRuleAlertDataModel.getMetricName());
                    jointAlertRuleData.setAbnormalLevel(alertDataPointHistoryLevel);
                    if (StringUtils.isNotEmpty(jointRuleAlertDataModel.getMetricKey())) {
                        metricKeys.append(jointRuleAlertDataModel.getMetricKey());
                    }
                    jointAlertRuleDataList.add(jointAlertRuleData);
                }
                // The list will hold at most this one point, since every combined point is judged
                // and sent on its own.
                List<AlertDataPoint> alertDataPointList = Lists.newArrayList();
                AlertDataPoint alertDataPoint = new AlertDataPoint();
                // The point carries this run's alertTime, which judgeRecovery stores as the last
                // alert timestamp for the key.
                alertDataPoint.setTimestamp(this.alertTime);
                alertDataPoint.setTargetName(item);
                alertDataPoint.setMonitorRuleType(this.monitorRule.getRuleType());
                alertDataPoint.setMonitorRuleId(this.monitorRule.getId());
                alertDataPoint.setMetricKey(metricKeys.toString());

                // Recovery stays allowed unless the loop below finds a rule that still has a level
                // and forbids it.
                boolean isReplyAlertState = true;

                // 告警的相关相关赋值
                for (JointSingleRuleAlertDataModel currentJointSingleRuleAlertDataModel : currentSingleAlertDataModelList) {

                    String currentAlertLevel = currentJointSingleRuleAlertDataModel.getCurrentAlertLevel();
                    Long replyAlertState = currentJointSingleRuleAlertDataModel.getReplyAlertState();

                    // A null trigger type or 1 means every rule must match. Any rule without a
                    // level marks the point normal, and a rule whose reply state is 1 but which
                    // still has a level blocks recovery. For example, levels (A, none) give a
                    // normal point.
                    if (ObjectUtils.isEmpty(triggerType) || triggerType == 1) {
                        // 全部满足才告警
                        if (StringUtils.isEmpty(currentAlertLevel)) {
                            // 判断该点未告警
                            alertDataPoint.setNormal(true);
                        }
                        // 判断是否允许告警恢复，1表示回复告警
                        if (replyAlertState == 1 && StringUtils.isNotEmpty(currentAlertLevel)) {
                            isReplyAlertState = false;
                        }
                    } else {
                        // 任一满足就告警
                        if (StringUtils.isNotEmpty(currentAlertLevel)) {
                            // In any-match mode, any rule with a level marks the point abnormal
                            // and blocks recovery. If no rule has a level, the normal flag is not
                            // set here at all.
                            alertDataPoint.setNormal(false);
                        }
                        if (StringUtils.isNotEmpty(currentAlertLevel)) {
                            isReplyAlertState = false;
                        }
                    }
                }

                alertDataPoint.setJointAlertRuleDataList(jointAlertRuleDataList);

                // 设置告警等级
                if (!alertDataPoint.isNormal()) {
                    // All-match mode takes the smallest current level number, while any-match mode
                    // takes the largest. For example, numbers 1 and 3 give 1 in all-match mode,
                    // and numbers 0 and 2 give 2 in any-match mode, where 0 stands for a rule with
                    // no level.
                    JointSingleRuleAlertDataModel jointSingleRuleAlertDataModel = new JointSingleRuleAlertDataModel();
                    JointSingleRuleAlertDataModel mediumJointSingleRuleAlertDataModel = new JointSingleRuleAlertDataModel();
                    // 不告警直接跳出，不需要设置告警等级等信息。
                    if (ObjectUtils.isEmpty(triggerType) || triggerType == 1) {
                        // 全部满足才告警，取B中数字最小的
                        mediumJointSingleRuleAlertDataModel = currentSingleAlertDataModelList.stream()
                                .min(Comparator.comparing(JointSingleRuleAlertDataModel::getCurrentAlertLevelNumber))
                                .orElse(jointSingleRuleAlertDataModel);
                    } else {
                        // 任一满足就告警，取B中数字最大的。
                        mediumJointSingleRuleAlertDataModel = currentSingleAlertDataModelList.stream()
                                .max(Comparator.comparing(JointSingleRuleAlertDataModel::getCurrentAlertLevelNumber))
                                .orElse(jointSingleRuleAlertDataModel);
                    }
                    alertDataPoint.setAbnormalLevel(mediumJointSingleRuleAlertDataModel.getCurrentAlertLevel());
                }

                // A null from judgeRecovery skips only this point.
                AlertDataPoint recoveryPoint = judgeRecovery(alertDataPoint, this.monitorRule, targetNameDimension, alertPointMap, isReplyAlertState);
                if (null == recoveryPoint) {
                    continue;
                }
                alertDataPointList.add(alertDataPoint);

                // A message goes out only when the rule's send flag equals SEND, and the chosen
                // dimension goes with it.
                if (CollectionUtils.isNotEmpty(alertDataPointList) && MonitorRuleMessageSendEnum.SEND.getValue() == this.monitorRule.getMessageSend()) {
                    sendMessage(dimension, alertDataPointList, null, this.monitorRule, alertTime);
                }
            }

        } catch (Exception e) {
            // Only the message is logged, and the target's remaining points are skipped.
            log.error("JointAlertRuleJudgeJob judge fail, error is {}", e.getMessage());
        }
    }

    /**
     * 根据告警数据中的联合规则的维度、数量，确定最终的告警数据结构
     *
     * @param jointRuleAlertDataModels 算法告警数据中的联合规则数据
     * @param ruleIdMap                根据规则id分组的联合规则数据
     */
    private List<JointRuleAlertDataPoint> getJointRuleAlertDataPoints(List<JointRuleAlertDataModel> jointRuleAlertDataModels,
                                                                      Map<Long, List<JointRuleAlertDataModel>> ruleIdMap) {
        // The method returns null if an exception occurs before the list is created; judge then
        // has nothing to judge.
        List<JointRuleAlertDataPoint> resultAlertDataList = null;
        try {

            List<Long> multiDimension = Lists.newArrayList();
            Map<Long, List<String>> ruleIdDomMap = Maps.newHashMap();
            // multiDimension collects the rule ids that cached more than one key for this target,
            // and ruleIdDomMap maps every rule id to its keys.
            ruleIdMap.forEach((k, v) -> {
                if (v.size() > 1) {
                    multiDimension.add(k);
                }
                List<String> list = Lists.newArrayList();
                v.forEach(o -> {
                    list.add(o.getTargetNameDimension());
                });
                ruleIdDomMap.put(k, list);
            });
            resultAlertDataList = Lists.newArrayList();

            // When two or more rules are multi-keyed, only keys shared by all of them survive. For
            // example, rule A with {h1_x, h1_y} and rule B with {h1_x, h1_z} keep h1_x, and all
            // records keyed h1_x form one type-1 point. A single-keyed rule joins only if its key
            // is exactly the same.
            if (CollectionUtils.isNotEmpty(multiDimension) && multiDimension.size() >= 2) {
                // 有多个规则是多维的

                List<List<String>> lists = Lists.newArrayList();
                // Every multi-entry rule id in the list takes part in the intersection.
                for (int i = 0; i < multiDimension.size(); i++) {
                    Long moreId = multiDimension.get(i);
                    List<String> moreList = ruleIdDomMap.get(moreId);
                    lists.add(moreList);
                }

                // 得出所有的多维的交集（即联合规则中不止一条规则，存在多维）
                List<String> resultList = getRepetition(lists);
                if (CollectionUtils.isNotEmpty(resultList)) {
                    Map<String, List<JointRuleAlertDataModel>> alertRuleDataMap = jointRuleAlertDataModels.stream()
                            .filter(jointRuleAlertDataModel -> resultList.contains(jointRuleAlertDataModel.getTargetNameDimension()))
                            .collect(Collectors.groupingBy(JointRuleAlertDataModel::getTargetNameDimension));
                    List<JointRuleAlertDataPoint> finalResultAlertDataList = resultAlertDataList;
                    alertRuleDataMap.forEach((k, v) -> {
                        JointRuleAlertDataPoint jointRuleAlertDataPoint1 = new JointRuleAlertDataPoint();
                        jointRuleAlertDataPoint1.setAlertRule(v);
                        jointRuleAlertDataPoint1.setType(1);
                        finalResultAlertDataList.add(jointRuleAlertDataPoint1);
                    });
                }
            } else if (CollectionUtils.isEmpty(multiDimension)) {
                // 没有多维的指标
                JointRuleAlertDataPoint jointRuleAlertDataPoint = new JointRuleAlertDataPoint();
                // With no multi-keyed rule, every record of the target forms one type-2 point.
                jointRuleAlertDataPoint.setAlertRule(jointRuleAlertDataModels);
                jointRuleAlertDataPoint.setType(2);
                resultAlertDataList.add(jointRuleAlertDataPoint);
            } else {
                // 只有一个指标是多维的
                Long multiDimensionRuleId = multiDimension.get(0);
                // With exactly one multi-keyed rule, each of its records is combined with all the
                // other rules' records. For example, A with h1_x and h1_y plus B with h1 gives two
                // type-3 points: {h1_x, h1} and {h1_y, h1}.
                List<JointRuleAlertDataModel> multiList = jointRuleAlertDataModels.stream()
                        .filter(jointRuleAlertDataModel -> multiDimensionRuleId.equals(jointRuleAlertDataModel.getRuleId())).collect(Collectors.toList());
                List<JointRuleAlertDataModel> otherList = jointRuleAlertDataModels.stream()
                        .filter(jointRuleAlertDataModel -> !multiDimensionRuleId.equals(jointRuleAlertDataModel.getRuleId())).collect(Collectors.toList());
                // 多维度的指标根据维度进行拆分成多条，再分别和所有的单维度规则进行组合
                for (JointRuleAlertDataModel jointRuleAlertDataModel : multiList) {
                    JointRuleAlertDataPoint jointRuleAlertDataPoint = new JointRuleAlertDataPoint();
                    List<JointRuleAlertDataModel> list = Lists.newArrayList();
                    list.add(jointRuleAlertDataModel);
                    list.addAll(otherList);
                    jointRuleAlertDataPoint.setAlertRule(list);
                    jointRuleAlertDataPoint.setType(3);
                    resultAlertDataList.add(jointRuleAlertDataPoint);
                }
            }

        } catch (Exception e) {
            log.error("JointAlertRuleJudgeJob getJointRuleAlertDataPoints fail, error is", e);
        }
        return resultAlertDataList;
    }

    // 功能描述：查询List中所有数组重复数据
    public static List<String> getRepetition(List<List<String>> lists) {

        // The first list is intersected with itself to copy it, and each later list narrows the
        // result. An element survives as many times as its smallest count across the lists, so
        // ["k", "k"] with ["k"] gives ["k"]. An empty outer list returns an empty list.
        List<String> result = Lists.newArrayList();
        for (int i = 0; i < lists.size(); i++) {
            if (i == 0) {
                result = (List<String>) CollectionUtils.intersection(lists.get(0), lists.get(0));
            } else {
                result = (List<String>) CollectionUtils.intersection(result, lists.get(i));
            }
        }
        return result;
    }

    /**
     * The key is the target alone, or the target plus "_" and the hash code of the joined
     * dimension key, so each dimension combination of a target is tracked separately in the LAP
     * hash.
     */
    protected AlertDataPoint judgeRecovery(AlertDataPoint point,
                                           MonitorRule monitorRule,
                                           String targetNameDimension,
                                           ConcurrentHashMap<String, Object> alertPointMap,
                                           boolean isReplyAlertState) {
        try {
            String judgeRecoveryKey;
            if (StringUtils.isEmpty(targetNameDimension)) {
                judgeRecoveryKey = point.getTargetName();
            } else {
                judgeRecoveryKey = point.getTargetName() + "_" + targetNameDimension.hashCode();
            }

            // A null abnormal level means the joint point is not alerting now. It only counts as a
            // recovery when an earlier alert entry exists for the key and recovery is allowed.
            // Otherwise null is returned, and the caller then skips this point.
            if (point.getAbnormalLevel() == null) {
                // 未告警,判断是否恢复
                Object timestamp = alertPointMap.get(judgeRecoveryKey);
                // Removing the key from the shared map as well as from Redis keeps run's final
                // write from putting it back. The returned point is then sent as the recovery.
                if (timestamp != null && isReplyAlertState) {
                    // 存在告警记录,告警恢复
                    alertPointMap.remove(judgeRecoveryKey);
                    redisUtil.hdel(redisUtil.getRedisKey(monitorRule.getId().toString(), "LAP"), judgeRecoveryKey);
                    log.info("JointAlertRuleJudgeJob  Monitor alert point recovery [{}]", point);
                    return point;
                } else {
                    log.info("JointAlertRuleJudgeJob  Monitor alert getAlertRecoveryKeyRedis fail[{}]", point);
                    return null;
                }
            } else {
                // 告警更新
                Long curTimeStamp = point.getTimestamp();
                // An alerting point stores its timestamp as a string; run persists it with the
                // rest of the map once all tasks are done.
                alertPointMap.put(judgeRecoveryKey, curTimeStamp.toString());
            }
            return point;
        } catch (Exception e) {
            log.error("JointAlertRuleJudgeJob  Monitor alert judgeRecovery fail ", e);
            // Any exception returns null, so the caller skips the point without sending anything.
            return null;
        }
    }

}
