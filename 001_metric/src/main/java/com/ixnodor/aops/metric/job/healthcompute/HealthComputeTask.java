/*
 * Computes a health score for each monitored target of one health model and publishes each score
 * as a JSON message to a Kafka topic; it runs as a Runnable. run indexes the metadata by metric
 * code and groups the raw health records by target name. From the monitor rules it collects which
 * metric keys count for each target, and keys from rules of any other scope are pooled under
 * OTHER_KEY. This shared state feeds two passes in order: a current pass that scores the newest
 * fresh record of each metric-and-tags group, and a delayed pass that rescores the interval bucket
 * each distinct positive rule delay points to. Both passes reduce their items to one score in
 * getHealthScore and send it through packageAndSendHealthMap, and timing gauges are recorded last.
 */
package com.ixnodor.aops.metric.job.healthcompute;

import com.ixnodor.aops.metric.configuration.HealthConfig;
import com.ixnodor.aops.metric.entity.Metadata;
import com.ixnodor.aops.metric.enums.MetricLevelEnum;
import com.ixnodor.aops.metric.enums.health.HealthComputeResultColumnEnum;
import com.ixnodor.aops.metric.enums.monitorrule.StrategyScopeEnum;
import com.ixnodor.aops.metric.model.custommetric.CustomMeticParam;
import com.ixnodor.aops.metric.model.custommetric.CustomMetricTagHelp;
import com.ixnodor.aops.metric.model.health.MetricHealth;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleInfo;
import com.ixnodor.aops.metric.util.CustomMetricUtils;
import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.ixnodor.aops.metric.util.LogUtils;
import com.ixnodor.aops.metric.util.TimeIntervalUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.springframework.kafka.core.KafkaTemplate;

@Slf4j
@AllArgsConstructor
@NoArgsConstructor
public class HealthComputeTask implements Runnable {

    /**
     * Written into every result message as the health model, and used as the tag on both gauges.
     */
    private String modelId;
    /**
     * Raw per-metric health records; both passes read the whole list, so one record can feed the
     * current score and one or more delayed scores.
     */
    private List<MetricHealth> minMetricHealthList;
    /**
     * Metric codes must be unique, because Collectors.toMap throws on a duplicate code and the run
     * then ends in its catch block with nothing sent.
     */
    private List<Metadata> metadataList;
    /**
     * Supplies both the accepted metric keys for each target and the delays for the history pass.
     */
    private List<MonitorRuleInfo> monitorRuleInfoList;
    private KafkaTemplate kafkaTemplate;
    private HealthConfig healthConfig;
    /**
     * Reference time in milliseconds: record freshness is measured against it and rule delays are
     * subtracted from it.
     */
    private long healthTime;
    /**
     * Maps a target name to its CI id; a target missing here is sent with a null CI id.
     */
    private Map<String, String> targetCiMap;
    private CustomMetricUtils customMetricUtils;

    /**
     * Map key for metric keys of rules whose scope is neither TARGET nor RELATION; in the current
     * pass these keys apply to every target.
     */
    private static final String OTHER_KEY = "OTHER_KEY";

    /**
     * Any exception from the indexing or from either pass lands in the single catch, so a failure
     * part way through can leave some targets sent and others not, and the gauges are then not
     * recorded.
     */
    public void run() {
        try {
            long start = System.currentTimeMillis();
            /* metaData map
             */
            Map<String, Metadata> metricKeyMap = metadataList.stream().collect(
                    Collectors.toMap(Metadata::getMetricCode, Function.identity()));

            /* key targetName  value MetricHealthList
             */
            Map<String, List<MetricHealth>> targetNameMap = minMetricHealthList.stream().collect(
                    Collectors.groupingBy(MetricHealth::getTargetName));

            /* key targetName  value metricKeySet
             */
            Map<String, Set<String>> targetNameMetricKeys = Maps.newHashMap();

            // Builds the set of accepted metric keys for each strategy target name; a target named
            // by several rules collects the union of their keys, and TARGET or RELATION rules with
            // no strategy targets add nothing.
            monitorRuleInfoList.stream().forEach(monitorRuleInfo -> {
                if (monitorRuleInfo.getStrategyScope() == StrategyScopeEnum.TARGET.getValue()
                        || monitorRuleInfo.getStrategyScope() == StrategyScopeEnum.RELATION.getValue()) {
                    if (CollectionUtils.isNotEmpty(monitorRuleInfo.getStrategyTargetList())) {
                        monitorRuleInfo.getStrategyTargetList().stream().forEach(monitorStrategyTarget -> {
                            Set<String> metricKeys = targetNameMetricKeys.get(monitorStrategyTarget.getTargetName());

                            // isNotEmpty is enough to detect an absent set, because each set is
                            // created holding one key and so a stored set is never empty.
                            if (CollectionUtils.isNotEmpty(metricKeys)) {
                                metricKeys.add(monitorRuleInfo.getMetricKey());
                            } else {
                                targetNameMetricKeys.put(
                                        monitorStrategyTarget.getTargetName(),
                                        Sets.newHashSet(monitorRuleInfo.getMetricKey()));
                            }
                        });
                    }
                } else {
                    Set<String> metricKeys = targetNameMetricKeys.get(OTHER_KEY);
                    if (CollectionUtils.isNotEmpty(metricKeys)) {
                        metricKeys.add(monitorRuleInfo.getMetricKey());
                    } else {
                        targetNameMetricKeys.put(OTHER_KEY,
                                Sets.newHashSet(monitorRuleInfo.getMetricKey()));
                    }
                }
            });
            // The current pass runs before the delayed pass; both read the same maps and neither
            // changes them.
            computeCurrentHealth(targetNameMap, metricKeyMap, targetNameMetricKeys);
            computeHistoryHealth(metricKeyMap, targetNameMetricKeys);

            long end = System.currentTimeMillis();
            long execTime = end - start;
            Double median=0.0;
            // The gauge named for queue size receives the number of distinct target names in this
            // batch, or 0 when there are no records.
            if (MapUtils.isNotEmpty(targetNameMap)) {
                int size = targetNameMap.size();
                median = Double.valueOf(size);
            }
            metricRegistry(median, Double.valueOf(execTime));
        } catch (Exception e) {
            log.error("HealthComputeTask execute fail, modelId : {}, minMetricHealthList : {}, metadataList: {}, monitorRuleInfoList : {}, healthConfig : {}, healthTime: {}, targetCiMap : {}, error is {}",
                    modelId,
                    JsonMapperUtils.toJSONString(minMetricHealthList),
                    JsonMapperUtils.toJSONString(metadataList),
                    JsonMapperUtils.toJSONString(monitorRuleInfoList),
                    JsonMapperUtils.toJSONString(healthConfig),
                    healthTime,
                    JsonMapperUtils.toJSONString(targetCiMap),
                    LogUtils.getLogException(e));
        }
    }

    /**
     * For each target, keeps only the newest record of each metric-and-tags group and scores the
     * records that pass at healthTime.
     */
    private void computeCurrentHealth(Map<String, List<MetricHealth>> targetNameMap,
                                      Map<String, Metadata> metricKeyMap, Map<String, Set<String>> targetNameMetricKeys) {
        targetNameMap.entrySet().forEach(targetNameMapEntry -> {
            Map<String, List<MetricHealth>> metricAndTagsMap = targetNameMapEntry.getValue().stream().collect(
                    Collectors.groupingBy(MetricHealth::getMetricAndTags));
            List<HealthItem> healthItemList = Lists.newArrayList();
            // OTHER_KEY keys are accepted for every target here, on top of the target's own set.
            Set<String> modelKeys = targetNameMetricKeys.get(OTHER_KEY);
            metricAndTagsMap.entrySet().stream().forEach(metricMapEntry -> {
                // Sorting by metric time in ascending order, in place, puts the newest record
                // last, which is the one taken below.
                metricMapEntry.getValue().sort(Comparator.comparing(MetricHealth::getMetricTime));
                List<MetricHealth> metricHealthList = metricMapEntry.getValue();

                MetricHealth metricHealth = metricHealthList.get(metricHealthList.size() - 1);
                Metadata metadata = metricKeyMap.get(metricHealth.getMetricKey());
                Set<String> keySet = targetNameMetricKeys.get(metricHealth.getTargetName());
                // A record passes when its metric has metadata, when the target has no rule keys
                // (then every metric counts) or its key is in the target's set or the OTHER_KEY
                // set, and when it is younger than queryOriginalIntervalSize intervals. Example: a
                // 60000 ms interval with size 3 gives a 180000 ms window, so a record 120000 ms
                // old passes, while one exactly 180000 ms old fails because the test is strict.
                if (null != metadata && null != metricHealth
                        && (CollectionUtils.isEmpty(keySet)
                        || keySet.contains(metricHealth.getMetricKey())
                        || (CollectionUtils.isNotEmpty(modelKeys)
                        && modelKeys.contains(metricHealth.getMetricKey())))
                        && (healthTime - metricHealth.getMetricTime()
                        < healthConfig.getQueryOriginalIntervalSize()
                        * TimeIntervalUtils.toMilliSeconds(metadata.getMetricInterval()))) {
                    healthItemList.add(new HealthItem(metricHealth.getMetricHealthValue().doubleValue(),
                            metricHealth.getMetricTime(), metricHealth.getMetricKey(), metricHealth.getMetricTags(),
                            metadata.getMetricLevel()));
                }
            });
            // Called for every target, even one whose records were all filtered out;
            // packageAndSendHealthMap drops the empty list.
            packageAndSendHealthMap(healthItemList, targetNameMapEntry.getKey(), healthTime);
        });
    }

    /**
     * For each distinct positive rule delay, rescores every target at healthTime minus that delay,
     * using every record in the matching interval bucket.
     */
    private void computeHistoryHealth(Map<String, Metadata> metricKeyMap,
                                      Map<String, Set<String>> targetNameMetricKeys) {
        Set<Integer> delaySet = Sets.newHashSet();
        Map<String, Map<String, List<MetricHealth>>> metricTargetNameMap = Maps.newHashMap();
        // Indexes records by target name, then by the getMetricAndTime key for the metric's
        // interval; records whose metric has no metadata are left out.
        minMetricHealthList.stream().forEach(minMetricHealth -> {
            Metadata metadata = metricKeyMap.get(minMetricHealth.getMetricKey());
            if (null != metadata) {
                String metricAndTime = minMetricHealth.getMetricAndTime(TimeIntervalUtils.toMilliSeconds(
                        metadata.getMetricInterval()));
                Map<String, List<MetricHealth>> metricHealthListMap = metricTargetNameMap.get(minMetricHealth.getTargetName());
                if (MapUtils.isEmpty(metricHealthListMap)) {
                    metricHealthListMap = Maps.newHashMap();
                    metricHealthListMap.put(metricAndTime, Lists.newArrayList(minMetricHealth));
                    metricTargetNameMap.put(minMetricHealth.getTargetName(), metricHealthListMap);
                } else {
                    if (metricHealthListMap.containsKey(metricAndTime)) {
                        metricHealthListMap.get(metricAndTime).add(minMetricHealth);
                    } else {
                        metricHealthListMap.put(metricAndTime, Lists.newArrayList(minMetricHealth));
                    }
                }
            }
        });

        monitorRuleInfoList.stream().forEach(monitorRuleInfo -> {
            // delaySet makes each delay value run once, even when several rules share it; a rule
            // with a null monitor config throws here and aborts the run through the catch in run.
            if (monitorRuleInfo.getMonitorConfig().getDelay() > 0 &&
                    !delaySet.contains(monitorRuleInfo.getMonitorConfig().getDelay())) {
                delaySet.add(monitorRuleInfo.getMonitorConfig().getDelay());
                long delayHealthTime = healthTime - TimeUnit.MINUTES.toMillis(monitorRuleInfo.getMonitorConfig().getDelay());
                metricTargetNameMap.entrySet().stream().forEach(targetNameEntry -> {
                    List<HealthItem> healthItemList = Lists.newArrayList();
                    metadataList.stream().forEach(metadata -> {
                        long intervalMs = TimeIntervalUtils.toMilliSeconds(metadata.getMetricInterval());
                        // Rounds the delayed time down to the start of the metric's interval: with
                        // a 60000 ms interval, 185000 becomes 180000. An interval that converts to
                        // 0 ms makes this divide by zero.
                        long delayMetricIntervalTime = delayHealthTime / intervalMs * intervalMs;
                        // The lookup key is metric code, underscore and aligned time, so it finds
                        // records only if getMetricAndTime built its keys in the same form.
                        List<MetricHealth> metricKeyAndTimeHealthList = targetNameEntry.getValue().get(
                                metadata.getMetricCode() + "_" + delayMetricIntervalTime);
                        if (CollectionUtils.isNotEmpty(metricKeyAndTimeHealthList)) {
                            metricKeyAndTimeHealthList.stream().forEach(metricKeyAndTimeHealth -> {
                                Set<String> keySet = targetNameMetricKeys.get(metricKeyAndTimeHealth.getTargetName());
                                // Only the target's own key set is checked here and OTHER_KEY keys
                                // are not consulted; unlike the current pass there is no freshness
                                // limit, and every record in the bucket is kept, not only the
                                // newest.
                                if (CollectionUtils.isEmpty(keySet) || keySet.contains(metricKeyAndTimeHealth.getMetricKey())) {
                                    healthItemList.add(new HealthItem(metricKeyAndTimeHealth.getMetricHealthValue().doubleValue(),
                                            metricKeyAndTimeHealth.getMetricTime(), metricKeyAndTimeHealth.getMetricKey(),
                                            metricKeyAndTimeHealth.getMetricTags(), metadata.getMetricLevel()));
                                }
                            });
                        }
                    });
                    if (CollectionUtils.isNotEmpty(healthItemList)) {
                        // The message carries delayHealthTime as its health time instead of
                        // healthTime.
                        packageAndSendHealthMap(healthItemList, targetNameEntry.getKey(), delayHealthTime);
                    }
                });
            }
        });
    }

    /**
     * Builds one result row per target and time; the composition column holds the scored items as
     * JSON, so a score can be traced back to its inputs.
     */
    private void packageAndSendHealthMap(List<HealthItem> healthItemList, String targetName, Long currentHealthTime) {
        if (CollectionUtils.isNotEmpty(healthItemList)) {
            Double healthScore = getHealthScore(healthItemList);
            // getHealthScore returns a value, possibly NaN, for any non-empty list, so a message
            // is sent whenever there is at least one item.
            if (null != healthScore) {
                Map<String, Object> healthMap = Maps.newHashMap();
                healthMap.put(HealthComputeResultColumnEnum.HEALTH_MODEL.getColumn(), modelId);
                healthMap.put(HealthComputeResultColumnEnum.TARGET_NAME.getColumn(), targetName);
                healthMap.put(HealthComputeResultColumnEnum.CI_ID.getColumn(), targetCiMap.get(targetName));
                healthMap.put(HealthComputeResultColumnEnum.HEALTH_TIME.getColumn(), currentHealthTime);
                healthMap.put(HealthComputeResultColumnEnum.HEALTH_VALUE.getColumn(), healthScore);
                healthMap.put(HealthComputeResultColumnEnum.HEALTH_COMPOSITION.getColumn(),
                        JsonMapperUtils.toJSONString(healthItemList));
                sendMessage(healthMap);
            }
        }
    }

    /**
     * Takes the average of item health weighted by metric level, then caps it at the lowest health
     * among DEADLINE-level items; the cap starts at 100, so the result never exceeds 100. Example:
     * items at 80 with level 2 and 50 with level 1 give (160 + 50) / 3 = 70, and a DEADLINE-level
     * item at 40 anywhere in the list would pull the result down to 40.
     */
    private Double getHealthScore(List<HealthItem> healthItemList) {
        Double healthScore = null;
        double healthItemScoreSum = 0D;
        double healthItemLevelSum = 0D;
        double minDeathLineMetricHealth = 100D;
        for (HealthItem healthItem : healthItemList) {
            healthItemScoreSum += healthItem.getMetricHealth() * healthItem.getMetricLevel();
            if (MetricLevelEnum.DEADLINE.getValue() == healthItem.getMetricLevel()
                    && healthItem.getMetricHealth() < minDeathLineMetricHealth) {
                minDeathLineMetricHealth = healthItem.getMetricHealth();
            }
            healthItemLevelSum += healthItem.getMetricLevel();
        }

        // If every level is 0 this is 0.0 / 0.0, which is NaN; the comparison below is then false,
        // so NaN is returned.
        healthScore = healthItemScoreSum / healthItemLevelSum;
        if (minDeathLineMetricHealth < healthScore) {
            healthScore = minDeathLineMetricHealth;
        }

        return healthScore;
    }

    /**
     * Sends the row as JSON without a key to the configured topic; only exceptions thrown by the
     * send call itself are caught and logged, and the returned send result is not awaited.
     */
    public void sendMessage(Map<String, Object> healthMap) {
        try {
            kafkaTemplate.send(healthConfig.getTopic(), JsonMapperUtils.toJSONString(healthMap));
        } catch (Exception e) {
            log.error("HealthComputeTask sendMessage fail, error is {}, topic is {}, healthScoreMessage is {}",
                    LogUtils.getLogException(e), healthConfig.getTopic(), JsonMapperUtils.toJSONString(healthMap));
        }
    }


    /**
     * Records two gauges tagged with modelId, the run time in milliseconds and the target count; a
     * failure is only logged and does not affect messages already sent.
     */
    private void metricRegistry(double median,double execTime) {
        try {
            customMetricUtils.guageMeter(CustomMeticParam.build((obj) -> {
                obj.setName("domm_health_compute_time_gauge");
                obj.setTags(CustomMetricTagHelp.buildGaugeTags(CustomMetricTagHelp.build((tag) ->
                        tag.setModelId(String.valueOf(this.modelId)))));
                obj.setMedian(execTime);
            }));
            customMetricUtils.guageMeter(CustomMeticParam.build((obj) -> {
                obj.setName("domm_health_compute_queue_size_gauge");
                obj.setTags(CustomMetricTagHelp.buildGaugeTags(CustomMetricTagHelp.build((tag) ->
                        tag.setModelId(String.valueOf(this.modelId)))));
                obj.setMedian(median);
            }));
        } catch (Exception e) {
            log.error("HealthComputeTask metricRegistry fail, modelId is {}, error is {}",
                    modelId, e);
        }
    }

    /**
     * One scored input; metricLevel is its weight in getHealthScore, and whole items are
     * serialized into the composition column.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    static class HealthItem {
        private double metricHealth;
        private long metricHealthTime;
        private String metricKey;
        private String metricTags;
        private int metricLevel;
    }
}
