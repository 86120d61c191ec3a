/*
 * Judges one monitor rule's data points for a target and dimension against the rule's alert
 * levels, keeps alert and recovery state, and publishes alert and health messages to Kafka. judge
 * groups the points by metric and decides a level from each metric's latest point. Comparison and
 * relevant rules compare that point directly; other rule types count abnormal points per level
 * against thresholdCounts. Every verdict passes through judgeRecovery, which keeps last-abnormal
 * markers in a map that getAlertPointMap loads from a Redis hash. After all metrics are judged,
 * judge may send a health score, stores its first result in alertDataPointMap, and hands the
 * results to sendMessage when the rule is active, in its monitoring window and set to send.
 */
package com.ixnodor.aops.metric.job.alertjudge;

import com.ixnodor.aops.metric.configuration.AlertJudgeConfiguration;
import com.ixnodor.aops.metric.constant.StatusEnum;
import com.ixnodor.aops.metric.entity.OriginalMetricMetadata;
import com.ixnodor.aops.metric.enums.MetricLevelEnum;
import com.ixnodor.aops.metric.enums.ScopeEnum;
import com.ixnodor.aops.metric.enums.message.MetricHealthColumnEnum;
import com.ixnodor.aops.metric.enums.monitorrule.CompareRuleEnum;
import com.ixnodor.aops.metric.enums.monitorrule.MonitorRuleMessageSendEnum;
import com.ixnodor.aops.metric.enums.monitorrule.MonitorRuleTypeEnum;
import com.ixnodor.aops.metric.enums.monitorrule.SeverityLevelEnum;
import com.ixnodor.aops.metric.model.MetricMetadata;
import com.ixnodor.aops.metric.model.alert.message.AlertMessage;
import com.ixnodor.aops.metric.model.custommetric.CustomMeticParam;
import com.ixnodor.aops.metric.model.custommetric.CustomMetricTagHelp;
import com.ixnodor.aops.metric.model.health.HealthStatus;
import com.ixnodor.aops.metric.model.monitorrule.JudgeRule;
import com.ixnodor.aops.metric.model.monitorrule.MonitorAlertLevel;
import com.ixnodor.aops.metric.model.monitorrule.MonitorConfig;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRule;
import com.ixnodor.aops.metric.model.monitorrule.alert.AlertDataPoint;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricCondition;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricRelevantCondition;
import com.ixnodor.aops.metric.util.CaffeineRedisCache;
import com.ixnodor.aops.metric.util.CustomMetricUtils;
import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.ixnodor.aops.metric.util.LogUtils;
import com.ixnodor.aops.metric.util.RedisUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cglib.beans.BeanMap;
import org.springframework.kafka.core.KafkaTemplate;

@Data
public class MonitorRuleJudgeJob {
    private static final Logger log = LoggerFactory.getLogger(MonitorRuleJudgeJob.class);

    /**
     * Used to remove recovered markers from the rule's Redis hash and to load such hashes in
     * getAlertPointMap.
     */
    protected RedisUtil redisUtil;

    /**
     * Time of the judgement run in epoch milliseconds; monitorTimeCheck tests it against the
     * rule's monitoring hours, it is the health timestamp when there are no points, and
     * sendMessage puts it in the message map as alertTime.
     */
    protected long alertTime;

    protected List<OriginalMetricMetadata> originalMetricMetadataList;

    /**
     * judge takes the first entry for non-relevant rules and looks entries up by metric code or id
     * for relevant ones, so it must not be empty when judge runs.
     */
    protected List<MetricMetadata> metricMetadataList;

    protected MonitorRule monitorRule;

    /**
     * Supplies the alert and health topics and is passed to AlertMessage to build each alert.
     */
    protected AlertJudgeConfiguration alertJudgeConfiguration;

    protected long interval;

    /**
     * Wall-clock start of this job, set by the full constructor and left 0 by the no-argument one;
     * it travels on the stored alert point and the alert message.
     */
    private long judgeBeginTime;

    /**
     * Carries both keyed alert messages and unkeyed health records.
     */
    protected KafkaTemplate<String, Object> kafkaTemplate;

    /**
     * Matches an underscore and the single word character after it, captured as group 1.
     */
    protected static Pattern pattern = Pattern.compile("_(\\w)");

    protected AlertThreadPoolFactory alertThreadPoolFactory;

    /**
     * Supplies the per-target detail maps that sendMessage merges into alert messages.
     */
    protected CaffeineRedisCache caffeineRedisCache;

    protected CustomMetricUtils customMetricUtils;


    /**
     * Leaves every field unset, so the dependencies must be supplied through the generated setters
     * before judge or sendMessage is used.
     */
    public MonitorRuleJudgeJob() {
    }

    public MonitorRuleJudgeJob(long alertTime, List<OriginalMetricMetadata> originalMetricMetadataList,
                               List<MetricMetadata> metricMetadataList, MonitorRule monitorRule, RedisUtil redisUtil,
                               KafkaTemplate<String, Object> kafkaTemplate,
                               AlertJudgeConfiguration alertJudgeConfiguration, long interval,
                               AlertThreadPoolFactory alertThreadPoolFactory,
                               CaffeineRedisCache caffeineRedisCache, CustomMetricUtils customMetricUtils) {
        this.alertTime = alertTime;
        this.originalMetricMetadataList = originalMetricMetadataList;
        this.metricMetadataList = metricMetadataList;
        this.monitorRule = monitorRule;
        this.redisUtil = redisUtil;
        this.kafkaTemplate = kafkaTemplate;
        this.alertJudgeConfiguration = alertJudgeConfiguration;
        this.interval = interval;
        // Recorded at construction, so it marks when the job was built rather than when judge
        // starts.
        this.judgeBeginTime = System.currentTimeMillis();
        this.alertThreadPoolFactory = alertThreadPoolFactory;
        this.caffeineRedisCache = caffeineRedisCache;
        this.customMetricUtils = customMetricUtils;
    }

    public void run() {
    }

    /**
     * pointList holds the window's points, possibly of several metrics. thresholdCounts gives, per
     * level index, how many abnormal points counted rule types need. alertPointMap holds the
     * markers judgeRecovery reads and updates, and alertDataPointMap receives the serialized first
     * result. Nothing is returned; results leave only through the two maps and Kafka.
     */
    protected void judge(String dimension, String targetName, List<AlertDataPoint> pointList, MonitorRule monitorRule,
                         List<Integer> thresholdCounts, ConcurrentHashMap<String, Object> alertPointMap,
                         ConcurrentHashMap<String, Object> alertDataPointMap) {
        // Sorting before grouping keeps each metric's points in timestamp order, so the last
        // element of a group is its latest point; the group map is a HashMap, so metrics are
        // visited in no fixed order. Any exception below is caught at the end and only logged.
        try {
            // 按照指标分组
            Map<String, List<AlertDataPoint>> dataMetricGroup =
                    pointList.stream().sorted(Comparator.comparing(AlertDataPoint::getTimestamp))
                            .collect(Collectors.groupingBy(AlertDataPoint::getMetricKey));

            // Collects the judged points of all metrics, abnormal and recovered, in visiting
            // order; its first element is the one stored, and its emptiness gates storing and
            // sending.
            List<AlertDataPoint> alertDataPointList = Lists.newArrayList();
            String metricKey = null;
            List<String> metricList = Lists.newArrayList();
            Map<Long, JudgeRule> relevantMetricMap = new HashMap<>();
            MetricCondition condition = monitorRule.getMonitorCondition();
            List<MonitorAlertLevel> levelsCur = condition.getMonitorAlertLevelList();
            // Built once from the rule's main level list and later fed to the health computation.
            Map<String, Double> alertLevelScore = getAlertLevelScore(levelsCur);
            // A relevant rule judges two metrics, each with its own compare rule and level list,
            // indexed by metric id so the loop can pick the one matching each group's metadata.
            // The cast below requires the condition to be a MetricRelevantCondition, or the outer
            // catch logs the failure.
            if (MonitorRuleTypeEnum.RELEVANT.getType() == monitorRule.getRuleType()) {
                JudgeRule judgeRule = new JudgeRule();
                judgeRule.setCompareRule(condition.getCompareRule());
                judgeRule.setMonitorAlertLevelList(levelsCur);
                relevantMetricMap.put(monitorRule.getMetricId(), judgeRule);

                MetricRelevantCondition relevantCondition = (MetricRelevantCondition) condition;
                JudgeRule judgeRuleRelevant = new JudgeRule();
                judgeRuleRelevant.setCompareRule(relevantCondition.getRelevantCompareRule());
                judgeRuleRelevant.setMonitorAlertLevelList(relevantCondition.getRelevantAlertLevelList());
                relevantMetricMap.put(relevantCondition.getRelevantMetricId(), judgeRuleRelevant);
            }

            for (Map.Entry<String, List<AlertDataPoint>> entryMetric : dataMetricGroup.entrySet()) {
                metricKey = entryMetric.getKey();
                metricList.add(metricKey);
                List<AlertDataPoint> points = entryMetric.getValue();
                log.debug("MonitorRuleJudgeJob judge points is {}", points);
                int size = points.size();
                // The latest point carries the verdict for its metric; groups from groupingBy are
                // never empty, so size - 1 is valid.
                AlertDataPoint alertPoint = points.get(size - 1);
                int levelSize = levelsCur.size();
                // One counter per level index, all starting at zero; only the counted branch below
                // uses them.
                List<Integer> abnormalCountList =  Lists.newArrayList(Collections.nCopies(levelSize, 0));
                CompareRuleEnum compareRuleEnum = null;
                List<MonitorAlertLevel> levels = null;
                MetricMetadata metricMetadata;
                if (MonitorRuleTypeEnum.RELEVANT.getType() == monitorRule.getRuleType()) {
                    // The group key is matched against metricCode; if no metadata matches, get(0)
                    // throws and the outer catch ends the whole judgement.
                    metricMetadata = metricMetadataList.stream().filter(item -> item.getMetricCode().equals(entryMetric.getKey())).collect(Collectors.toList()).get(0);
                    JudgeRule judgeRuleCur = relevantMetricMap.get(metricMetadata.getId());
                    levels = judgeRuleCur.getMonitorAlertLevelList();
                    compareRuleEnum = judgeRuleCur.getCompareRule();
                } else {
                    // Non-relevant rules use the first metadata entry together with the rule's own
                    // levels and compare rule.
                    metricMetadata = metricMetadataList.get(0);
                    levels = monitorRule.getMonitorCondition().getMonitorAlertLevelList();
                    compareRuleEnum = monitorRule.getMonitorCondition().getCompareRule();
                }
                log.debug("metricMetadata is [{}], metricKey is [{}] ", metricMetadata.toString(), entryMetric.getKey());
                log.debug("RelevantMetricMap is [{}],metricKey is [{}]", relevantMetricMap.toString(), entryMetric.getKey());

                // From here metricKey holds the metadata key and is only used in logs until it is
                // reset to the metric code before sending.
                metricKey = metricMetadata.getMetricKey();
                // Levels are tried in list order and the first one that marks alertPoint wins,
                // because the check at the top of each pass stops the loop once alertPoint has a
                // level, including one it arrived with.
                for (int i = 0; i < levels.size(); i++) {
                    if (null != alertPoint.getAbnormalLevel()) {
                        break;
                    }
                    MonitorAlertLevel level = levels.get(i);
                    Boolean res = null;
                    Object compareValue = level.getValue();
                    if (compareValue == null) {
                        continue;
                    }
                    Double value = alertPoint.getValue();
                    switch (MonitorRuleTypeEnum.getByType(monitorRule.getRuleType())) {
                        case COMPARION:
                            // A comparison point without a value ends judge at once: later metrics
                            // are not judged and nothing is stored or sent.
                            if (value == null) {
                                return;
                            }
                            /**
                             * 非区间比较  值取绝对值
                             */
                            if (compareRuleEnum.equals(CompareRuleEnum.NOT_BETWEEN)) {
                                // The reassignment holds for the remaining levels of this metric
                                // too, so they are also compared with GTE on the absolute value; a
                                // value of -12 is compared as 12.
                                compareRuleEnum = CompareRuleEnum.GTE;
                                value = Math.abs(value);
                            }
                            // A null result counts as no match, so the next level is tried.
                            res = compareRuleEnum.compareValue(value, compareValue);
                            if (null != res && res) {
                                alertPoint.setAbnormalLevel(levels.get(i).getLevel());
                                alertPoint.setMonitorRuleAbnormalValue(levels.get(i).getValue());
                                alertPoint.setTargetName(targetName);
                                alertPoint.setMetricName(metricMetadata.getMetricName());
                                alertPoint.setMetricModel(metricMetadata.getMetricModel());
                                alertPoint.setMonitorRuleId(monitorRule.getId());
                                alertPoint.setMonitorRuleType(monitorRule.getRuleType());
                                alertPoint.setTimestamp(alertPoint.getTimestamp());
                                alertPoint.setMonitorCondition(monitorRule.getMonitorCondition());
                                // Recording the abnormal timestamp under the recovery key lets a
                                // later normal point of the same target be reported as a recovery.
                                AlertDataPoint abnormalPoint = judgeRecovery(alertPoint, monitorRule, dimension, alertPointMap);
                                alertDataPointList.add(abnormalPoint);
                            }
                            break;
                        case RELEVANT:
                            res = compareRuleEnum.compareValue(value, compareValue);
                            if (null != res && res) {
                                alertPoint.setAbnormalLevel(levels.get(i).getLevel());
                                alertPoint.setMonitorRuleAbnormalValue(levels.get(i).getValue());
                                alertPoint.setMetricName(metricMetadata.getMetricName());
                                alertPoint.setMetricModel(metricMetadata.getMetricModel());
                                alertPoint.setMonitorRuleId(monitorRule.getId());
                                alertPoint.setMonitorRuleType(monitorRule.getRuleType());
                                alertPoint.setTimestamp(alertPoint.getTimestamp());
                                // Only relevant rules record the matched level's index, 0 for the
                                // first level of that metric's list.
                                alertPoint.setAbnormalLevelValue(i);
                                alertPoint.setTargetName(targetName);
                                alertPoint.setMonitorCondition(condition);
                                AlertDataPoint abnormalPoint = judgeRecovery(alertPoint, monitorRule, dimension, alertPointMap);
                                alertDataPointList.add(abnormalPoint);
                            }
                            break;
                        default:
                            // Counted rules scan every point of the window for each level. A point
                            // is abnormal when the algorithm marked it not normal or, for other
                            // types, when the comparison holds. With thresholdCounts [3] and
                            // abnormal points at positions 1, 3 and 4 of five, the count reaches 3
                            // at position 4 and the latest point is marked.
                            for (AlertDataPoint point : points) {
                                if (MonitorRuleTypeEnum.ALGORITHM.getType() == monitorRule.getRuleType()) {
                                    if (null != compareValue) {
                                        res = point.isAlgorithmJudgeNormal();
                                    }
                                    log.debug("MonitorRuleJudgeJob metricKey[{}] level[{}] compareRuleEnum[{}] value[{}] isNormal[{}]",
                                            metricKey, level.getLevel(), compareRuleEnum, point.getValue(), point.isNormal());
                                } else {
                                    res = !compareRuleEnum.compareValue(point.getValue(), compareValue);
                                }
                                log.debug("MonitorRuleJudgeJob metricKey[{}] level[{}] compareRuleEnum[{}] value[{}] " +
                                                "currentPoingExceptionCompareValue[{}]",
                                        metricKey, level.getLevel(), compareRuleEnum,
                                        point.getValue(), compareValue);

                                // Earlier points counted here keep their level mark even when the
                                // threshold is never reached, since nothing clears it.
                                if (null != res && !res) {
                                    int count = abnormalCountList.get(i);
                                    count++;
                                    abnormalCountList.set(i, count);
                                    // alertPoint is the last element of points. It is only marked
                                    // below, once the count reaches the threshold.
                                    if (point != alertPoint) {
                                        point.setAbnormalLevel(levels.get(i).getLevel());
                                    }
                                    log.debug("MonitorRuleJudgeJob metricKey[{}] point[{}] index[{}] current count[{}] do level[{}] exception judge count[{}]",
                                            metricKey, point, i, count, level.getLevel(), thresholdCounts.get(i));
                                    // thresholdCounts needs an entry for every level index, or
                                    // get(i) throws into the outer catch.
                                    if (count >= thresholdCounts.get(i)) {
                                        log.debug("MonitorRuleJudgeJob metricKey[{}] point[{}] index[{}] current count[{}] get level[{}] exception count[{}]",
                                                metricKey, point, i, count, level.getLevel(), thresholdCounts.get(i));
                                        alertPoint.setAbnormalLevel(levels.get(i).getLevel());
                                        alertPoint.setMonitorRuleAbnormalValue(levels.get(i).getValue());
                                        alertPoint.setTimestamp(alertPoint.getTimestamp());
                                        alertPoint.setMonitorCondition(monitorRule.getMonitorCondition());
                                        alertPoint.setMetricName(metricMetadata.getMetricName());
                                        alertPoint.setMetricModel(metricMetadata.getMetricModel());
                                        alertPoint.setMonitorRuleId(monitorRule.getId());
                                        alertPoint.setTargetName(targetName);
                                        alertPoint.setMonitorRuleType(monitorRule.getRuleType());
                                        AlertDataPoint abnormalPoint = judgeRecovery(alertPoint, monitorRule, dimension, alertPointMap);
                                        alertDataPointList.add(abnormalPoint);
                                        log.info("MonitorRuleJudgeJob metricKey[{}] get exception alert point {}", metricKey, alertPoint);
                                        // This break leaves only the point loop; the level loop
                                        // then stops at its top check because alertPoint now has a
                                        // level.
                                        break;
                                    }
                                }
                            }
                            break;
                    }
                }
                // A latest point that matched no level is marked normal and offered to
                // judgeRecovery, which returns it only if the target had an abnormal marker.
                if (null == alertPoint.getAbnormalLevel()) {
                    alertPoint.setTargetName(targetName);
                    alertPoint.setNormal(true);
                    alertPoint.setMonitorRuleType(monitorRule.getRuleType());
                    alertPoint.setMetricName(metricMetadata.getMetricName());
                    alertPoint.setMonitorRuleId(monitorRule.getId());
                    alertPoint.setMetricModel(metricMetadata.getMetricModel());
                    alertPoint.setMonitorCondition(monitorRule.getMonitorCondition());
                    AlertDataPoint recoveryPoint = judgeRecovery(alertPoint, monitorRule, dimension, alertPointMap);
                    if (recoveryPoint == null) {
                        // With no earlier abnormal marker there is nothing to recover, so the
                        // next metric in the group is judged.
                        continue;
                    }

                    alertDataPointList.add(recoveryPoint);
                    log.debug("MonitorRuleJudgeJob judgeRecovery is[{}] judge alert recoveryPoint  is {}", recoveryPoint.toString());
                }
            }
            // Metadata of the rule's own metric, looked up by id. If none matches, the health step
            // fails inside its own try, while the send step below fails into the outer catch.
            List<MetricMetadata> metricMetadatas = metricMetadataList.stream().filter(item -> item.getId().equals(monitorRule.getMetricId())).collect(Collectors.toList());
            try {
                // Health is reported only for metrics above the normal level whose rule enables
                // health reporting for this target; any failure is logged and judging continues.
                if (metricMetadataList.get(0).getMetricLevel() > MetricLevelEnum.NORMAL.getValue() && judgeHealthStatus(monitorRule.getHealthRunStatus(), monitorRule.getHealthStatus(), targetName)) {
                    sendMetricHealthMessage(alertDataPointList, pointList, monitorRule.getRuleType(), alertLevelScore, condition, metricMetadatas.get(0).getMetricModel(), metricMetadatas.get(0).getMetricCode(), targetName, dimension, alertJudgeConfiguration.getMetricHealthTopic());
                }
            } catch (Exception e) {
                log.error("MonitorRuleJudgeJob sendMetricHealthMessage fail, error is {}", LogUtils.getLogException(e));
            }

            // 保存告警点信息
            if (CollectionUtils.isNotEmpty(alertDataPointList)
                    && StatusEnum.active.getValue() == monitorRule.getRunStatus()
                    && monitorTimeCheck(monitorRule.getMonitorConfig(), alertTime)) {
                // Only the first judged point is kept, keyed by target name alone or followed by
                // an underscore and the dimension's hashCode. Unlike judgeRecovery, the metric key
                // is never appended, so both metrics of a relevant rule share one entry.
                AlertDataPoint alertDataPoint = alertDataPointList.get(0);
                String pointTargetName = alertDataPoint.getTargetName();
                String alertDataPointKey;
                if (StringUtils.isEmpty(dimension)) {
                    alertDataPointKey = pointTargetName;
                } else {
                    alertDataPointKey = pointTargetName + "_" + dimension.hashCode();
                }

                alertDataPoint.setDimension(dimension);
                alertDataPoint.setJudgeBeginTime(judgeBeginTime);
                // Stored as a JSON string rather than an object, so readers of the map must parse
                // it.
                String alertDataPointMessage = JsonMapperUtils.toJSONString(alertDataPoint);
                alertDataPointMap.put(alertDataPointKey, alertDataPointMessage);
            }


            //发送告警消息
            if (CollectionUtils.isNotEmpty(alertDataPointList)
                    && StatusEnum.active.getValue() == monitorRule.getRunStatus()
                    && monitorTimeCheck(monitorRule.getMonitorConfig(), alertTime)
                    && MonitorRuleMessageSendEnum.SEND.getValue() == monitorRule.getMessageSend()
            ) {
                // The alert is keyed by the rule's own metric code, replacing the metadata key
                // used in the logs above.
                if (CollectionUtils.isNotEmpty(metricMetadataList)) {
                    metricKey = metricMetadatas.get(0).getMetricCode();
                }
                sendMessage(dimension, alertDataPointList, metricKey, monitorRule, alertTime);
            }
        } catch (Exception e) {
            log.error("MonitorRuleJudgeJob metricKey[{}] judge alert point error {}", e);
        }
    }

    /**
     * Returns true only when healthRunStatus is 1 and either no health status is set, its scope is
     * the model, or its target list lacks this target. A null healthRunStatus throws on unboxing.
     */
    protected boolean judgeHealthStatus(Integer healthRunStatus, HealthStatus healthStatus, String targetName) {
        if (healthRunStatus.intValue() != 1) {
            return false;
        }
        return healthStatus == null || healthStatus != null && (ScopeEnum.MODEL.getValue() == healthStatus.getScope().intValue() || !healthStatus.getTargetNames().contains(targetName));
    }

    /**
     * 判断是否恢复
     * 保存上次异常时间戳
     */
    protected AlertDataPoint judgeRecovery(AlertDataPoint point, MonitorRule monitorRule, String dimension,
                                           ConcurrentHashMap<String, Object> alertPointMap) {
        // Relevant rules append the metric key so that each of their metrics keeps its own marker;
        // for example, target "db1" with metric key "cpu" and no dimension gives the key "db1cpu".
        try {
            String judgeRecoveryKey;
            if (StringUtils.isEmpty(dimension)) {
                judgeRecoveryKey = point.getTargetName();
            } else {
                judgeRecoveryKey = point.getTargetName() + "_" + dimension.hashCode();
            }

            if (MonitorRuleTypeEnum.RELEVANT.getType() == monitorRule.getRuleType()) {
                judgeRecoveryKey += point.getMetricKey();
            }

            // A normal point is a recovery only if a marker exists: the marker is removed from the
            // map and from the rule's Redis hash built with the "LAP" suffix, and the point is
            // returned. Without a marker the result is null and judge adds nothing.
            if (point.getAbnormalLevel() == null) {
                Object timestamp = alertPointMap.get(judgeRecoveryKey);
                if (timestamp != null) {
                    alertPointMap.remove(judgeRecoveryKey);
                    redisUtil.hdel(redisUtil.getRedisKey(monitorRule.getId().toString(), "LAP"),judgeRecoveryKey);
                    log.info("Monitor alert point recovery [{}]", point);
                    return point;
                } else {
                    log.info("Monitor alert getAlertRecoveryKeyRedis fail[{}]", point);
                    return null;
                }
            } else {
                // 保存当前时间戳
                Long curTimeStamp = point.getTimestamp();
                alertPointMap.put(judgeRecoveryKey, curTimeStamp.toString());
                return point;
            }
        } catch (Exception e) {
            log.error("Monitor alert judgeRecovery fail {}", e);
            return null;
        }
    }

    /**
     * 告警数据发往kafka
     *
     * @param dimension
     * @param alertDataPointList
     * @param metricKey
     * @param monitorRule
     */
    protected void sendMessage(String dimension, List<AlertDataPoint> alertDataPointList, String metricKey,
                               MonitorRule monitorRule, long alertTime) {
        // The cache key is "m_", the rule's model id, "&" and the first point's target name; a
        // missing or empty entry leaves the detail map empty.
        try {
            //取出资源所属的所有维度放到message消息体中
            Object o = caffeineRedisCache.getForRedisHmget("m_" + monitorRule.getModelId() + "&" + alertDataPointList.get(0).getTargetName());
            Map<String, Object> targetDetailMap = Maps.newHashMap();
            if (null != o && MapUtils.isNotEmpty((Map) o)) {
                targetDetailMap = JsonMapperUtils.convertValueToMap(o);
            }
            AlertMessage alertMessage = AlertMessage.getAlertMessage(dimension, alertDataPointList, metricKey, null, monitorRule, alertJudgeConfiguration, targetDetailMap);
            // When AlertMessage gives no message or no level, the method returns without logging
            // anything.
            if (null == alertMessage || StringUtils.isEmpty(alertMessage.getLevel())) {
                return;
            }
            long sendBeginTime = System.currentTimeMillis();
            alertMessage.setSendBeginTime(sendBeginTime);
            alertMessage.setJudgeBeginTime(judgeBeginTime);

            try {
                BeanMap beanMap = BeanMap.create(alertMessage);
                Map<Object, Object> targetCamelNameMap = Maps.newHashMap();
                // Every bean property of the alert message is copied under its own name; alertTime
                // is put on each pass, always with the same value.
                beanMap.forEach((k, v) -> {
                    targetCamelNameMap.put(k.toString(), v);
                    targetCamelNameMap.put("alertTime", alertTime);
                });
                // Kafka sees the message only when target details were found; otherwise it is just
                // logged below. Detail keys are camel-cased and written after the bean properties,
                // so a detail key target_name becomes targetName and replaces a property of that
                // name, and dimension entries added next can overwrite both.
                if (MapUtils.isNotEmpty(targetDetailMap) && MapUtils.isNotEmpty(beanMap)) {
                    targetDetailMap.forEach((k, v) -> {
                        String key = toCamelName(k);
                        targetCamelNameMap.put(key, v);
                    });
                    buildDimension(dimension, targetCamelNameMap);
                    String message = JsonMapperUtils.toJSONString(targetCamelNameMap);
                    log.info("the topic {} send message is {}", alertJudgeConfiguration.getTopic(), message);
                    // The record key is the alert timestamp as a string and the value is the JSON
                    // of the merged map; the counter is bumped only after send is called.
                    kafkaTemplate.send(alertJudgeConfiguration.getTopic(), String.valueOf(alertMessage.getTimestamp()), message);
                    //注册告警消息计数指标
                    metricRegistry(monitorRule);
                }
                log.info("MonitorRuleJudgeJob targetName[{}] monitorRule[{}] metricKey[{}] alertDataPoint[{}] send " +
                                "message to topic [{}] message [{}].", alertDataPointList.get(0).getTargetName(),
                        monitorRule, metricKey, alertDataPointList, alertJudgeConfiguration.getTopic(),
                        JsonMapperUtils.getMapper().writeValueAsString(alertMessage));
            } catch (JsonProcessingException e2) {
                log.error("MonitorRuleJudgeJob targetName[{}] monitorRule[{}] metricKey[{}] alertDataPoint[{}] send " +
                                "message to topic [{}] JsonProcessingException ERROR {}.", alertDataPointList.get(0).getTargetName(),
                        monitorRule, metricKey, alertDataPointList, alertJudgeConfiguration.getTopic(),
                        LogUtils.getLogException(e2));
            }
        } catch (Exception e) {
            log.error("MonitorRuleJudgeJob targetName[{}] monitorRule[{}] metricMetadata[{}] alertDataPoint[{}] send " +
                            "message to topic [{}] error {}.", alertDataPointList.get(0).getTargetName(),
                    monitorRule, alertDataPointList, alertJudgeConfiguration.getTopic(), alertDataPointList, LogUtils.getLogException(e));
        }
    }

    /**
     * 判断是否满足告警阈值条件
     *
     * @param alertDataPointList
     * @return
     */
    private boolean isPointValueEligible(List<AlertDataPoint> alertDataPointList, String metricKey, MonitorRule monitorRule) {
        // Checks the first point, or for relevant rules the point of metricKey, against the
        // threshold of its own abnormal level. Relevant rules fail unless there are at least two
        // points and every one has a level. The threshold defaults to 0.0 when no level name
        // matches. Abnormal points are compared with GT, LT, GTE or LTE; any other compare rule, a
        // normal point or a missing condition passes.
        AlertDataPoint checkPoint = alertDataPointList.get(0);

        //关联指标策略要保证(1)条件组中的所有指标都发生异常(2)关联点集中分组只保留本指标
        if (MonitorRuleTypeEnum.RELEVANT.getType() == monitorRule.getRuleType()) {
            int listSize = alertDataPointList.size();
            for (AlertDataPoint alertDataPoint : alertDataPointList) {
                if (listSize < 2 || Strings.isNullOrEmpty(alertDataPoint.getAbnormalLevel())) {
                    return false;
                } else {
                    if (metricKey.equals(alertDataPoint.getMetricKey())) {
                        checkPoint = alertDataPoint;
                    }
                }
            }
        }

        MetricCondition monitorCondition = checkPoint.getMonitorCondition();
        if (!Objects.isNull(monitorCondition)) {
            List<MonitorAlertLevel> monitorAlertLevelList = monitorCondition.getMonitorAlertLevelList();
            Double thresholdValue = 0.0;
            for (MonitorAlertLevel monitorAlertLevel : monitorAlertLevelList) {
                if (monitorAlertLevel.getLevel().equals(checkPoint.getAbnormalLevel())) {
                    thresholdValue = monitorAlertLevel.getValue();
                    break;
                }
            }

            if (!checkPoint.isNormal()) {
                switch (monitorCondition.getCompareRule()) {
                    case GT:
                        return checkPoint.getValue() > thresholdValue;
                    case LT:
                        return checkPoint.getValue() < thresholdValue;
                    case GTE:
                        return checkPoint.getValue() >= thresholdValue;
                    case LTE:
                        return checkPoint.getValue() <= thresholdValue;
                    default:
                        break;
                }
            }

            return true;
        }

        return true;
    }

    /**
     * 注册监控策略Meter
     *
     * @param monitorRule
     */
    private void metricRegistry(MonitorRule monitorRule) {
        // Adds one to a counter named "domm_alert_message_record_count", tagged with account id,
        // rule id and the rule type's name; failures are only logged, so they never reach
        // sendMessage.
        try {
            String threshold = MonitorRuleTypeEnum.getByType(monitorRule.getRuleType()).getName();
            customMetricUtils.countMeter(CustomMeticParam.build(obj -> {
                obj.setName("domm_alert_message_record_count");
                obj.setTags(CustomMetricTagHelp.buildCounterTags(CustomMetricTagHelp.build(tag -> {
                    tag.setAccountId(String.valueOf(monitorRule.getAccountId()));
                    tag.setRuleId(String.valueOf(monitorRule.getId()));
                    tag.setThreshold(threshold);
                })));
                obj.setMedian(1D);
            }));
        } catch (Exception e) {
            log.error("MonitorRuleJudgeJob metricRegistry fail, error is {}", e);
        }
    }


    /**
     * 下划线命名转驼峰命名
     *
     * @param s
     * @return
     */
    protected String toCamelName(String s) {
        // Each match becomes its captured character in upper case, so "host_ip_2" becomes
        // "hostIp2" and a name without underscores comes back unchanged. The replacement is one
        // word character, so it never holds the $ or \ that appendReplacement treats specially.
        Matcher matcher = pattern.matcher(s);
        StringBuffer stringBuffer = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(stringBuffer, matcher.group(1).toUpperCase());
        }
        matcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }

    /**
     * 将维度JSON展开放入消息体
     *
     * @param dimension
     * @param targetCamelNameMap
     */
    public static void buildDimension(String dimension, Map<Object, Object> targetCamelNameMap) {
        // The dimension must be a JSON object: its keys are listed under "dimensions" and each
        // pair is also put at top level, overwriting entries of the same name. For example
        // {"region":"east"} adds dimensions=[region] and region=east. Invalid JSON is only printed
        // and leaves the map as it was.
        try {
            if (StringUtils.isNotEmpty(dimension)) {
                Map<String, String> dimensionMap = (Map) JsonMapperUtils.getMapper().readValue(dimension, Map.class);
                targetCamelNameMap.put("dimensions", dimensionMap.keySet());
                targetCamelNameMap.putAll(dimensionMap);
            }
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送指标健康度
     *
     * @param alertDataPointList
     * @param pointList
     * @param ruleType
     * @param alertLevelScore
     * @param condition
     * @param modelId
     * @param metricKey
     * @param targetName
     */
    protected void sendMetricHealthMessage(List<AlertDataPoint> alertDataPointList, List<AlertDataPoint> pointList,
                                           Integer ruleType, Map<String, Double> alertLevelScore, MetricCondition condition,
                                           String modelId, String metricKey, String targetName, String dimension, String topic) {

        // The formula belongs to the rule type. The timestamp is the last entry of pointList in
        // the order it was passed, since judge sorted only a stream copy; alertTime is used when
        // there are no points.
        double metricHealth = MonitorRuleTypeEnum.getByType(ruleType).computeMetricHealth(alertDataPointList, pointList, ruleType, alertLevelScore, condition);
        long timestamp = alertTime;
        if (CollectionUtils.isNotEmpty(pointList)) {
            timestamp = pointList.get(pointList.size() - 1).getTimestamp();
        }
        Map<String, Object> metricHealthMap = packageMetricHealthMap(metricHealth, timestamp, modelId, metricKey, targetName, dimension);
        kafkaTemplate.send(topic, JsonMapperUtils.toJSONString(metricHealthMap));
    }

    /**
     * 封装指标健康度
     *
     * @param metricHealth
     * @param timestamp
     * @param modelId
     * @param metricKey
     * @param targetName
     */
    protected Map<String, Object> packageMetricHealthMap(double metricHealth, long timestamp,
                                                         String modelId, String metricKey, String targetName, String dimension) {
        // The dimension JSON is passed through unparsed as the tags value.
        HashMap<String, Object> metricHealthMap = Maps.newHashMap();
        metricHealthMap.put(MetricHealthColumnEnum.METRIC_MODEL.getColumnValue(), modelId);
        metricHealthMap.put(MetricHealthColumnEnum.METRIC_KEY.getColumnValue(), metricKey);
        metricHealthMap.put(MetricHealthColumnEnum.TARGET_NAME.getColumnValue(), targetName);
        metricHealthMap.put(MetricHealthColumnEnum.METRIC_TIME.getColumnValue(), timestamp);
        metricHealthMap.put(MetricHealthColumnEnum.METRIC_HEALTH_VALUE.getColumnValue(), metricHealth);
        metricHealthMap.put(MetricHealthColumnEnum.METRIC_TAGS.getColumnValue(), dimension);
        return metricHealthMap;
    }

    /**
     * 获取告警等级分数
     *
     * @param monitorAlertLevelList
     * @return
     */
    protected Map<String, Double> getAlertLevelScore(List<MonitorAlertLevel> monitorAlertLevelList) {
        // Each level with a value gets its position among valued levels as a raw score, and NORMAL
        // gets the count of such levels; all are then scaled by 100 divided by that count. Three
        // valued levels give 0, 33.3 and 66.7. A repeated level name keeps the later position.
        Map<String, Double> levelScoreMap = Maps.newHashMap();
        int levelCount = 0;
        for (MonitorAlertLevel monitorAlertLevel : monitorAlertLevelList) {
            Double levelValue = monitorAlertLevel.getValue();
            if (levelValue == null) {
                continue;
            }
            levelScoreMap.put(monitorAlertLevel.getLevel(), (double) levelCount);
            levelCount++;
        }
        levelScoreMap.put(SeverityLevelEnum.NORMAL.getAlertLevel(), (double) levelCount);

        for (Map.Entry<String, Double> entry : levelScoreMap.entrySet()) {
            // Scores are scaled so NORMAL gets 100. When no level has a value, only NORMAL is
            // present and it gets 100.
            entry.setValue(levelCount == 0 ? 100.0 : 100.0 / levelCount * entry.getValue());
        }
        return levelScoreMap;
    }

    /**
     * 检测监控策略时段
     *
     * @param config
     * @return
     */
    protected boolean monitorTimeCheck(MonitorConfig config, long alertTime) {
        // Start and end are placed on today's date from the system clock and zone, not on
        // alertTime's date. When start is not after end, alerts pass only strictly between them;
        // otherwise the window wraps past midnight and alertTime fails from end through start. For
        // example, 22:00 to 06:00 rejects 12:00 today and accepts 23:00.
        if (config.isMonitorFlag()) {
            LocalDateTime currentDataTime = LocalDateTime.now();
            long monitorStartTime = LocalDateTime.of(currentDataTime.getYear(), currentDataTime.getMonth(), currentDataTime.getDayOfMonth(), config.getMonitorStartHour(), config.getMonitorStartMinute(), 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            long monitorEndTime = LocalDateTime.of(currentDataTime.getYear(), currentDataTime.getMonth(), currentDataTime.getDayOfMonth(), config.getMonitorEndHour(), config.getMonitorEndMinute(), 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            if (monitorStartTime <= monitorEndTime
                    ? (alertTime >= monitorEndTime || alertTime <= monitorStartTime)
                    : (alertTime >= monitorEndTime && alertTime <= monitorStartTime)) {
                return false;
            }
        }
        //周期判断
        if (CollectionUtils.isNotEmpty(config.getDayOfWeeks())) {
            LocalDateTime currentDataTime = LocalDateTime.now();
            if (!config.getDayOfWeeks().contains(currentDataTime.getDayOfWeek())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取告警点所在的map
     *
     * @param key
     * @return
     */
    protected ConcurrentHashMap<String, Object> getAlertPointMap(String key) {
        // Keys and values are converted to strings, and the parallel stream writes concurrently,
        // which ConcurrentHashMap tolerates. A missing or empty hash yields an empty map, and
        // changes to the returned map do not reach Redis by themselves.
        ConcurrentHashMap<String, Object> alertPointMap = new ConcurrentHashMap<>();
        Map<Object, Object> lastAlertPointMap = redisUtil.hmget(key);
        if (MapUtils.isNotEmpty(lastAlertPointMap)) {
            lastAlertPointMap.entrySet().parallelStream().forEach(entry -> {
                alertPointMap.put(entry.getKey().toString(), entry.getValue().toString());
            });
        }
        return alertPointMap;
    }
}
