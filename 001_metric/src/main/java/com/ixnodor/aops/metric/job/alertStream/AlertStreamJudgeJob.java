/*
 * Consumes anomaly-detection results from a Kafka topic in an endless loop and turns them into
 * alert levels, recoveries, health messages and notifications for algorithm-type monitor rules.
 * run polls a batch, parses each record, drops batches and per-rule groups whose timestamps are
 * too old or too far ahead, then for each rule id embedded in a record's unique_id groups the data
 * by target and submits one task per target to the executor. Each task merges the new points with
 * per-rule history kept in a Redis hash, and process slides a window of the rule's total count
 * over them, calling judge for each window. judge counts abnormal points against each level's
 * threshold and writes alert start points and recovery data into two concurrent maps shared by all
 * tasks of that rule. After every task has finished, run writes those maps and the trimmed history
 * back to Redis, then commits offsets asynchronously.
 */
package com.ixnodor.aops.metric.job.alertStream;

import com.ixnodor.aops.metric.configuration.AlertJudgeConfiguration;
import com.ixnodor.aops.metric.constant.StatusEnum;
import com.ixnodor.aops.metric.enums.MetricLevelEnum;
import com.ixnodor.aops.metric.enums.ScopeEnum;
import com.ixnodor.aops.metric.enums.monitorrule.CompareRuleEnum;
import com.ixnodor.aops.metric.enums.monitorrule.MonitorRuleMessageSendEnum;
import com.ixnodor.aops.metric.enums.monitorrule.MonitorRuleTypeEnum;
import com.ixnodor.aops.metric.job.alertjudge.MonitorRuleJudgeJob;
import com.ixnodor.aops.metric.model.DimensionCondition;
import com.ixnodor.aops.metric.model.alertStream.AlertJudgeResultData;
import com.ixnodor.aops.metric.model.alertStream.AlgorithmJudgeResult;
import com.ixnodor.aops.metric.model.monitorrule.MonitorAlertLevel;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleInfo;
import com.ixnodor.aops.metric.model.monitorrule.alert.AlertDataPoint;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricAlgorithmCondition;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricCondition;
import com.ixnodor.aops.metric.service.AlgorithmTaskService;
import com.ixnodor.aops.metric.util.CaffeineRedisCache;
import com.ixnodor.aops.metric.util.CustomMetricUtils;
import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.ixnodor.aops.metric.util.LogUtils;
import com.ixnodor.aops.metric.util.RedisUtil;
import com.ixnodor.aops.metric.util.TimeIntervalUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.Duration;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Spliterators;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.springframework.beans.BeanUtils;
import org.springframework.kafka.core.KafkaTemplate;

/**
 * 从AI检测输出的kakfa中获取数据，组装数据进行异常判定
 *
 */
@Slf4j
public class AlertStreamJudgeJob extends MonitorRuleJudgeJob implements Runnable{

    /**
     * Runs one task per target name for each rule; run blocks on all of a rule's futures before
     * writing that rule's state back to Redis.
     */
    private ExecutorService executorService;

    /**
     * Used only for anomalous points, to compute the AI health score stored on each result.
     */
    private AlgorithmTaskService algorithmTaskService;

    AlertStreamJudgeJob() {
    }

    /**
     * Fills the collaborators inherited from MonitorRuleJudgeJob plus the executor and algorithm
     * service that only this class uses.
     */
    AlertStreamJudgeJob(AlertJudgeConfiguration alertJudgeConfiguration, CaffeineRedisCache caffeineRedisCache, RedisUtil redisUtil,
                        KafkaTemplate<String, Object> kafkaTemplate, ExecutorService executorService,
                        AlgorithmTaskService algorithmTaskService, CustomMetricUtils customMetricUtils) {
        this.alertJudgeConfiguration = alertJudgeConfiguration;
        this.caffeineRedisCache = caffeineRedisCache;
        this.redisUtil = redisUtil;
        this.kafkaTemplate = kafkaTemplate;
        this.executorService = executorService;
        this.algorithmTaskService = algorithmTaskService;
        this.customMetricUtils = customMetricUtils;
    }

    /**
     * Owns its KafkaConsumer for the whole life of the thread and never returns; one poll is
     * handled fully, rule by rule, before the next poll.
     */
    @Override
    public void run() {
        Properties props = new Properties();
        props.put("bootstrap.servers", alertJudgeConfiguration.getBootStrapServer());
        props.put("group.id", alertJudgeConfiguration.getConsumerGroupId());
        // With auto commit off, offsets advance only through commitAsync at the end of a batch
        // that completed without an exception.
        props.put("enable.auto.commit", "false");
        props.put("session.timeout.ms", "60000");

        // Processing one polled batch, including waiting on every per-target task, must finish
        // within 50 seconds, or the Kafka client treats the consumer as failed and rebalances the
        // group.
        props.put("max.poll.interval.ms", "50000");
        props.put("max.poll.records", String.valueOf(alertJudgeConfiguration.getMaxPollRecordsConfig()));

        //latest: 当各分区下有已提交的offset时，从提交的offset开始消费；无提交的offset时，消费新产生的该分区下的数据
        props.put("auto.offset.reset", "latest");
        props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        props.put("key.deserializer.encoding", "UTF8");
        props.put("value.deserializer.encoding", "UTF8");
        // 209715200 bytes is 200 MiB per partition and 10485760 is 10 MiB of socket buffer;
        // fetch.min.bytes makes the broker wait for at least 300 bytes before answering a fetch.
        props.put("max.partition.fetch.bytes", 209715200);
        props.put("receive.buffer.bytes", 10485760);
        props.put("fetch.min.bytes", 300);

        KafkaConsumer<String, String> consumer = new KafkaConsumer(props);
        consumer.subscribe(Lists.newArrayList(alertJudgeConfiguration.getAlgorithmResultTopic()));

        while (true) {
            try {
                // Waits at most one second; an empty poll loops straight back without committing
                // anything.
                ConsumerRecords<String, String> records = consumer.poll(Duration.ofMillis(1000));
                log.info("AlertStreamJudgeJob records: {}", records);
                if (records == null || records.isEmpty()){
                    continue;
                }
                // One clock reading taken before parsing is shared by the batch-level check and
                // every per-rule delay and early check, so all groups in the batch are measured
                // against the same instant.
                long currentTimeMillis = System.currentTimeMillis();

                // records转换为List<AlgorithmJudgeResult>
                List<AlgorithmJudgeResult> datas = StreamSupport.stream(Spliterators.spliteratorUnknownSize(records.iterator(), 0), true)
                        .map(record -> JsonMapperUtils.parseNoUnescape(record.value(), AlgorithmJudgeResult.class))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());

                // Only the last parsed element is tested; the parallel stream is built without an
                // ORDERED flag, so this is whichever element the collector placed last. If it is
                // older than now minus delayMaxMs the whole batch is skipped and commitAsync is
                // not reached for it.
                if (CollectionUtils.isNotEmpty(datas) && isDelayData(datas.get(datas.size() -1).getTimestamp(), alertJudgeConfiguration.getDelayMaxMs(), currentTimeMillis)) {
                    log.warn("datas delay, continue, datas is {}", datas);
                    continue;
                }

                log.info("AlertStreamJudgeJob datas: {}", datas);

                // Taken after parsing and reused as the judge time for every window in the batch;
                // judge stores it as the judge begin time and passes it to the notification time
                // check.
                long alertTime = System.currentTimeMillis();
                // Reloaded on every non-empty batch, so rule changes in the cache take effect on
                // the next poll.
                Map<Long, MonitorRuleInfo> monitorRuleInfoIdMap = getMonitorRuleInfoIdMap();
                log.info("AlertStreamJudgeJob monitorRuleInfoIdMap: {}", monitorRuleInfoIdMap);

                // When no rules are cached nothing is judged, yet the batch's offsets are still
                // committed below.
                if (MapUtils.isNotEmpty(monitorRuleInfoIdMap)){

                    // 筛选unique_id中带有规则id的数据
                    List<AlgorithmJudgeResult> ruleAlgorithmJudgeResults = datas.stream()
                            .filter(d -> d.getUnique_id().contains("METRIC_RULE-"))
                            .collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(ruleAlgorithmJudgeResults)){
                        // Groups by the whole unique_id text, so records naming the same set of
                        // ids in the same order share one group and are judged together for each
                        // id in it.
                        Map<String, List<AlgorithmJudgeResult>> ruleDataGroup = ruleAlgorithmJudgeResults.stream().collect(Collectors.groupingBy(AlgorithmJudgeResult::getUnique_id));
                        ruleDataGroup.entrySet().stream().forEach(ruleData -> {
                            String uniqueIds = ruleData.getKey();
                            // A unique_id can carry several comma-separated ids; each one with the
                            // rule prefix is judged independently against the same group of
                            // records.
                            String[] split = uniqueIds.split(",");
                            for (String uniqueId : split){
                                if (uniqueId.startsWith("METRIC_RULE-")) {
                                    // For example "METRIC_RULE-17" splits into an empty string and
                                    // "17", giving rule id 17. A non-numeric suffix throws, which
                                    // leaves this lambda and is caught by the catch at the bottom
                                    // of the loop, ending the whole batch.
                                    Long ruleId = Long.valueOf(uniqueId.split("METRIC_RULE-")[1]);
                                    MonitorRuleInfo monitorRuleInfo = monitorRuleInfoIdMap.get(ruleId);
                                    // Threshold and other rule types are not judged here; only
                                    // ALGORITHM rules that are present in the cache go on.
                                    if (null == monitorRuleInfo || !monitorRuleInfo.getRuleType().equals(MonitorRuleTypeEnum.ALGORITHM.getType())) {
                                        log.warn("AlertStreamJudgeJob monitorRuleInfo is null or is not algorithm, monitorRuleInfo is {}", monitorRuleInfo);
                                        continue;
                                    }
                                    // The allowed lag scales with the rule: delayMaxTotalInterval
                                    // times the rule's total count times its interval in
                                    // milliseconds. With 3, 5 and 60 seconds that is 3 * 5 * 60000
                                    // = 900000 ms, so a last point more than 15 minutes old drops
                                    // this rule's group.
                                    boolean isDelayData = isDelayData(ruleData.getValue().get(ruleData.getValue().size() - 1).getTimestamp(),
                                            monitorRuleInfo.getMonitorCondition().getTotalCount(), TimeUnit.MILLISECONDS.convert(monitorRuleInfo.getIntervalSeconds(), TimeUnit.SECONDS),
                                            currentTimeMillis, alertJudgeConfiguration.getDelayMaxTotalInterval());
                                    // Checks the first record of the group for timestamps ahead of
                                    // the clock by more than earlyMaxMs.
                                    boolean isEarlyData = isEarlyData(ruleData.getValue().get(0).getTimestamp(), alertJudgeConfiguration.getEarlyMaxMs(), currentTimeMillis);
                                    if (isDelayData || isEarlyData) {
                                        if (isDelayData) {
                                            log.warn("datas delay, continue, ruleId is {}, datas is {}", ruleId, ruleData.getValue());
                                        }
                                        if (isEarlyData) {
                                            log.warn("datas early, continue, ruleId is {}, datas is {}", ruleId, ruleData.getValue());
                                        }
                                        continue;
                                    }
                                    // The algorithm condition is parsed from the rule's raw
                                    // condition JSON and supplies the total count, compare rule,
                                    // algorithm name and level thresholds used below.
                                    MetricAlgorithmCondition metricAlgorithmCondition = JsonMapperUtils.parseNoUnescape(monitorRuleInfo.getCondition(), MetricAlgorithmCondition.class);

                                    List<Integer> abnormalCounts = Lists.newArrayList();
                                    // Keeps one entry per level, in level order, with null kept in
                                    // place, so index i here lines up with index i of the level
                                    // list that judge walks.
                                    metricAlgorithmCondition.getMonitorAlertLevelList().forEach(m -> abnormalCounts.add(m.getValue() != null ? m.getValue().intValue() : null));

                                    // Loads the per-rule hash of past judge results; fields are
                                    // either a target name or target name plus "&" plus metric
                                    // tags, values are JSON lists written at the end of the
                                    // previous batch.
                                    Map<Object, Object> historyCache = redisUtil.hmget(redisUtil.getRedisKey("rule", ruleId.toString(), "AL"));
                                    log.info("AlertStreamJudgeJob historyCache: {}", historyCache);

                                    // Copied into a map with String keys so tasks on other threads
                                    // can look entries up by target name without sharing the raw
                                    // Redis result.
                                    ConcurrentHashMap<String, Object> historyMap = new ConcurrentHashMap<>();
                                    if (MapUtils.isNotEmpty(historyCache)) {
                                        historyCache.entrySet()
                                                .parallelStream()
                                                .forEach(entry -> historyMap.put(entry.getKey().toString(), entry.getValue()));
                                    }
                                    // 由多个线程写入
                                    Map<String, List<AlertJudgeResultData>> alertJudgeDataMap = Collections.synchronizedMap(Maps.newHashMap());

                                    // Filled from a sequential stream, so a plain HashMap is
                                    // enough; records failing the scope or dimension check never
                                    // reach a task.
                                    Map<String, List<AlgorithmJudgeResult>> targetGroupDate = Maps.newHashMap();
                                    ruleData.getValue().stream().forEach(data -> {
                                        if (checkScope(monitorRuleInfo, data) && checkDimension(monitorRuleInfo, data)){
                                            if (targetGroupDate.containsKey(data.getTarget_name())){
                                                targetGroupDate.get(data.getTarget_name()).add(data);
                                            }else {
                                                targetGroupDate.put(data.getTarget_name(), Lists.newArrayList(data));
                                            }
                                        }
                                    });
                                    // The LAP and LAP_DATA maps loaded next are shared by every
                                    // target task of this rule; judge puts entries into them
                                    // concurrently and they are written back only after all
                                    // futures complete.
                                    List<Future> futureList = Lists.newArrayList();
                                    // 从缓存map 获取alert_data_point中告警开始时间
                                    ConcurrentHashMap<String, Object> alertPointMap = getAlertPointMap(redisUtil.getRedisKey(monitorRuleInfo.getId().toString(), "LAP"));
                                    // 从缓存map 获取告警恢复需要的alert_data_point
                                    ConcurrentHashMap<String, Object> alertDataPointMap = getAlertPointMap(redisUtil.getRedisKey(monitorRuleInfo.getId().toString(), "LAP_DATA"));

                                    targetGroupDate.entrySet().stream().forEach(targetDatas -> {
                                        // Each task owns only its target's records; the only state
                                        // it writes outside itself is alertJudgeDataMap and the
                                        // two shared point maps.
                                        Future future1 = executorService.submit(() -> {

                                            String targetName = targetDatas.getKey();
                                            List<AlgorithmJudgeResult> dataList = targetDatas.getValue();
                                            List<AlertJudgeResultData> alertJudgeData = Lists.newArrayList();
                                            // Target-level history acts as the fallback for any
                                            // tag group of this target that has no history of its
                                            // own.
                                            if (historyMap.containsKey(targetName)) {
                                                alertJudgeData = JsonMapperUtils.parseList(historyMap.get(targetName).toString(), new TypeReference<List<AlertJudgeResultData>>() {});
                                            }
                                            // Splits the target's records by their metric tag set,
                                            // so each tag combination keeps its own history and
                                            // its own alert state.
                                            Map<Object, List<AlgorithmJudgeResult>> dimensionMetaData = dataList.stream().collect(Collectors.groupingBy(AlgorithmJudgeResult::getMetric_tags));
                                            for (Map.Entry<Object, List<AlgorithmJudgeResult>> entry: dimensionMetaData.entrySet()) {

                                                // This composite key is the field name used when the
                                                // history is written back to the AL hash, and the
                                                // next batch looks it up under the same name.
                                                String key = targetName + "&" + entry.getKey();
                                                List<AlertJudgeResultData> groupJudgeData = alertJudgeData;
                                                if (historyMap.containsKey(key)) {
                                                    groupJudgeData = JsonMapperUtils.parseList(historyMap.get(key).toString(), new TypeReference<List<AlertJudgeResultData>>() {});
                                                }

                                                // Returns the merged, time-sorted points that
                                                // judging needs, or an empty list if merging failed.
                                                List<AlertJudgeResultData> alertJudgeResultDataList = processAlertJudgeData(metricAlgorithmCondition, entry.getValue(), groupJudgeData);

                                                // Recorded before judging so the history is written
                                                // back even if process skips judging for lack of
                                                // points.
                                                alertJudgeDataMap.put(key, alertJudgeResultDataList);
                                                // The tag group's key text becomes the dimension
                                                // that judge uses for recovery lookups and for the
                                                // LAP_DATA key.
                                                process(entry.getKey().toString(), targetName, alertJudgeResultDataList, monitorRuleInfo, metricAlgorithmCondition, abnormalCounts, alertTime, alertPointMap, alertDataPointMap);

                                            }
                                        });
                                        futureList.add(future1);
                                    });

                                    // Every task is waited for. A failure is only logged, and
                                    // the write-back below still runs with whatever the tasks
                                    // put into the shared maps.
                                    for (Future future : futureList) {
                                        try {
                                            future.get();
                                        }catch (Exception e1){
                                            log.error("MonitorRuleJudgeJob future.get() fail, error is {}", LogUtils.getLogException(e1));
                                        }
                                    }

                                    // TTL is the metric interval in seconds plus the configured
                                    // alert expiry, so alert start points outlive one more
                                    // interval.
                                    if (MapUtils.isNotEmpty(alertPointMap)) {
                                        redisUtil.hmset(redisUtil.getRedisKey(monitorRuleInfo.getId().toString(), "LAP"), alertPointMap, TimeIntervalUtils.toSeconds(monitorRuleInfo.getMetricInterval()) + alertJudgeConfiguration.getAlertExpireSeconds());
                                    }
                                    if (MapUtils.isNotEmpty(alertDataPointMap)) {
                                        // Recovery data uses the joint rule delay instead of the
                                        // alert expiry as its extra lifetime.
                                        redisUtil.hmset(redisUtil.getRedisKey(monitorRuleInfo.getId().toString(), "LAP_DATA"), alertDataPointMap, TimeIntervalUtils.toSeconds(monitorRuleInfo.getMetricInterval()) + alertJudgeConfiguration.getJointRuleDelayTime());
                                    }
                                    if(MapUtils.isNotEmpty(alertJudgeDataMap)) {
                                        HashMap<String, Object> objectObjectHashMap = Maps.newHashMap();
                                        alertJudgeDataMap.entrySet().stream().forEach(m -> {
                                            // A rule judged on a single point needs no history, so
                                            // nothing is kept for it.
                                            if(monitorRuleInfo.getMonitorCondition().getTotalCount() > 1) {
                                                if (m.getValue().size() >= monitorRuleInfo.getMonitorCondition().getTotalCount()){
                                                    // Keeps only the newest totalCount - 1 points, which
                                                    // together with the next point fill one window. With
                                                    // totalCount 5 and 7 points, subList(3, 7) stores 4;
                                                    // a shorter list is stored whole.
                                                    objectObjectHashMap.put(m.getKey(), JsonMapperUtils.toJSONString(m.getValue().subList(m.getValue().size() - monitorRuleInfo.getMonitorCondition().getTotalCount() + 1, m.getValue().size())));
                                                }else {
                                                    objectObjectHashMap.put(m.getKey(), JsonMapperUtils.toJSONString(m.getValue()));
                                                }
                                            }
                                        });
                                        // History lives for two rule intervals; if no batch for
                                        // this rule arrives in that time, the next batch starts
                                        // without history.
                                        redisUtil.hmset(redisUtil.getRedisKey("rule", ruleId.toString(), "AL"), objectObjectHashMap, 2L * monitorRuleInfo.getIntervalSeconds());
                                    }
                                }
                            }
                        });

                    }
                }
                // Reached only when the whole batch went through without an escaping exception.
                consumer.commitAsync();
            } catch (Exception e) {
                // Any exception for a batch is logged and the loop polls again; commitAsync was
                // skipped for that batch.
                log.error("AlertStreamJudgeJob error, error is {}", LogUtils.getLogException(e));
            }
        }
    }

    /**
     * 获取规则map
     * @return
     */
    private Map<Long, MonitorRuleInfo> getMonitorRuleInfoIdMap(){
        // Returns an empty map when the cache has no rules; on a failure part-way through, the
        // rules parsed so far are still returned.
        Map<Long, MonitorRuleInfo> monitorRuleInfoMap = Maps.newHashMap();
        try {
            // The cached hash maps each rule id, as decimal text, to the rule's JSON; a key that
            // is not a number throws and is caught below.
            Object alertRuleObject = caffeineRedisCache.getForRedisHmget("m_rule");
            if (null != alertRuleObject && MapUtils.isNotEmpty((Map) alertRuleObject)) {
                Map<String, String> ruleInfoStringMap = (Map<String, String>)alertRuleObject;
                ruleInfoStringMap.entrySet().stream().forEach(entry -> monitorRuleInfoMap.put(Long.valueOf(entry.getKey()), JsonMapperUtils.parseNoUnescape(entry.getValue(), MonitorRuleInfo.class)));
            }
        }catch (Exception e){
            log.error("AlertStreamJudgeJob getMonitorRuleInfoIdMap fail, error is {}", e);
        }
        return monitorRuleInfoMap;
    }
    /**
     * 历史数据与最新数据进行组装
     * @param metricAlgorithmCondition
     * @param dataList
     * @param alertJudgeData
     * @return
     */
    private List<AlertJudgeResultData> processAlertJudgeData(MetricAlgorithmCondition metricAlgorithmCondition, List<AlgorithmJudgeResult> dataList, List<AlertJudgeResultData> alertJudgeData) {
        // Stays empty if anything below throws, which makes process return early for this group.
        List<AlertJudgeResultData> alertJudgeResultDataList = Lists.newArrayList();
        try{
            if (CollectionUtils.isNotEmpty(alertJudgeData)) {
                // When history is longer than the total count, keeps totalCount entries ending
                // just before the newest one. With 7 entries and totalCount 5, subList(1, 6) keeps
                // indices 1 to 5.
                if (metricAlgorithmCondition.getTotalCount() < alertJudgeData.size()){
                    alertJudgeData = alertJudgeData.subList(alertJudgeData.size() - metricAlgorithmCondition.getTotalCount() - 1, alertJudgeData.size() - 1);
                }
            }else {
                alertJudgeData = Lists.newArrayList();
            }
            List<AlertJudgeResultData> alertJudgeResultData = Lists.newArrayList(alertJudgeData);
            // Zero means no trimming below: either the rule counts single points or no history
            // exists.
            Long lastPointTime = 0L;
            if (metricAlgorithmCondition.getTotalCount() > 1 && CollectionUtils.isNotEmpty(alertJudgeResultData)){
                lastPointTime = alertJudgeResultData.get(alertJudgeResultData.size() - 1).getTimestamp();
            }
            List<AlertJudgeResultData> finalAlertJudgeResultDatas = alertJudgeResultData;
            dataList.stream().forEach(data -> {
                // A point is anomalous when the compare rule judges the observed value against the
                // predicted upper and lower bounds; the result is stored as 1 or 0.
                boolean anomaly = metricAlgorithmCondition.getCompareRule().compareAlgorithmValue(data.getDataJson().getValue(), data.getDataJson().getYhat_upper(), data.getDataJson().getYhat_lower());
                AlertJudgeResultData alertDataPoint= new AlertJudgeResultData(Long.valueOf(data.getTimestamp()), anomaly ? 1 : 0, Double.valueOf(data.getDataJson().getValue()));
                if (anomaly) {
                    alertDataPoint.setMetricHealth(algorithmTaskService.computeAiHealth(data.getDataJson().getValue(),
                            data.getDataJson().getYhat(),
                            data.getDataJson().getYhat_upper(),
                            data.getDataJson().getYhat_lower(),
                            metricAlgorithmCondition.getAlgorithm().getAlgorithmEnglishName()));
                }
                finalAlertJudgeResultDatas.add(alertDataPoint);
            });
            // Sorting mixes the history points and the new points into one time order, since the
            // new records are not assumed to arrive sorted.
            finalAlertJudgeResultDatas.sort((a1, a2) -> a1.getTimestamp().compareTo(a2.getTimestamp()));

            // Cuts the list so it starts totalCount - 1 points before the newest history point.
            // With 8 sorted points, the last history point at index 4 and totalCount 3, 4 - 3 + 1
            // = 2, so indices 2 to 7 are kept.
            if (lastPointTime != 0L){
                int indexOf = 0;
                for (AlertJudgeResultData judgeResultData : finalAlertJudgeResultDatas){
                    // Matches on the exact timestamp; if no point has it, the index ends at the
                    // list size.
                    if (judgeResultData.getTimestamp().equals(lastPointTime)){
                        break;
                    }
                    indexOf++;
                }
                indexOf = indexOf - metricAlgorithmCondition.getTotalCount() + 1;
                // Clamped so fewer earlier points than totalCount - 1 simply keeps the list from
                // its start.
                if (indexOf < 0){
                    indexOf = 0;
                }
                alertJudgeResultDataList = finalAlertJudgeResultDatas.subList(indexOf, finalAlertJudgeResultDatas.size());
            }else {
                alertJudgeResultDataList = finalAlertJudgeResultDatas;
            }
        }catch (Exception e){
            log.error("AlertStreamJudgeJob processAlertJudgeData fail, MetricAlgorithmCondition is {}, dataList is {}, alertJudgeData is {}, error is {}"
                    , JsonMapperUtils.toJSONString(metricAlgorithmCondition), JsonMapperUtils.toJSONString(dataList), JsonMapperUtils.toJSONString(alertJudgeData), LogUtils.getLogException(e));
        }
        return alertJudgeResultDataList;
    }

    /**
     * 校验规则范围
     *
     * @param monitorRuleInfo
     * @param algorithmJudgeResult
     * @return
     */
    private boolean checkScope(MonitorRuleInfo monitorRuleInfo, AlgorithmJudgeResult algorithmJudgeResult) {
        try {
            // MODEL scope accepts every target; TARGET scope accepts only names in a non-empty
            // target list. Any other scope value rejects the record.
            return ScopeEnum.MODEL.getValue() == monitorRuleInfo.getFinalScope().intValue() ||
                    ScopeEnum.TARGET.getValue() == monitorRuleInfo.getFinalScope().intValue() && CollectionUtils.isNotEmpty(monitorRuleInfo.getFinalTargetNameList()) && monitorRuleInfo.getFinalTargetNameList().contains(algorithmJudgeResult.getTarget_name());
        }catch (Exception e){
            log.error("AlertStreamJudgeJob checkScope fail, monitorRuleInfo is {}, algorithmJudgeResult is {}, error is {}", JsonMapperUtils.toJSONString(monitorRuleInfo), JsonMapperUtils.toJSONString(algorithmJudgeResult), LogUtils.getLogException(e));
            // Rethrown after logging, so a rule with bad scope data aborts the whole batch through
            // the catch at the bottom of run.
            throw e;
        }
    }

    /**
     * 校验维度信息
     *
     * @param monitorRuleInfo      监控规则
     * @param algorithmJudgeResult 数据源
     * @return boolean
     */
    private boolean checkDimension(MonitorRuleInfo monitorRuleInfo, AlgorithmJudgeResult algorithmJudgeResult) {
        // 维度
        if(null != monitorRuleInfo.getDimensionConfig() && CollectionUtils.isNotEmpty(monitorRuleInfo.getDimensionConfig().getDimensionConditions())){
            // Every non-null condition must match; the first mismatch rejects the record, and no
            // configured conditions accept it.
            for(DimensionCondition dimensionCondition : monitorRuleInfo.getDimensionConfig().getDimensionConditions()){

                // The record's tag value for the condition key is turned into text with
                // String.valueOf before being compared with the condition's allowed values.
                if(null != dimensionCondition && !dimensionCondition.getCompare().compareValue(dimensionCondition.getValues(), String.valueOf(algorithmJudgeResult.getMetricTags().get(dimensionCondition.getKey())))){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 缓存历史指标值，达到监控规则计算 总次数 需要用
     * @param dimension 度量
     * @param targetName 业务名称
     * @param dataList 业务算法数据
     * @param monitorRuleInfo 规则信息
     * @param metricAlgorithmCondition 算法监控规则
     * @param abnormalCounts 异常等级数量
     * @param alertTime 判定时间
     * @param alertPointMap 缓存规则告警
     * @param alertDataPointMap 缓存规则告警恢复所需数据
     */
    private void process(String dimension, String targetName, List<AlertJudgeResultData> dataList, MonitorRuleInfo monitorRuleInfo, MetricAlgorithmCondition metricAlgorithmCondition, List<Integer> abnormalCounts, long alertTime, ConcurrentHashMap<String, Object> alertPointMap, ConcurrentHashMap<String, Object> alertDataPointMap) {
        // 消费的是一条一条消息，多次告警计数需要缓存前n(n=规则的总次数metricAlgorithmCondition.getTotalCount())调数据
        Long monitorRuleInfoId = monitorRuleInfo.getId();
        // The total count comes from the algorithm condition, while judge reads its level list
        // from the rule's monitor condition.
        int totalCount = metricAlgorithmCondition.getTotalCount();
        int dataListSize = dataList.size();
        // For example, with totalCount 3 and two merged points this group waits; its points were
        // already queued for the history write-back in run.
        if (dataListSize < totalCount) {
            // 总量数据不足, 不足以判断, 直接return, 继续等待数据
            log.warn("JudgeJob dataList not enough, metricKey[{}] targetName[{}] ruleId [{}] data size[{}] less than totalCount [{}], return.",
                    monitorRuleInfo.getMetricKey(), targetName, monitorRuleInfoId, dataListSize, totalCount);
            return;
        }
        // The skip test below compares index with startIndex - totalCount + 1, which is always 0,
        // and index is at least 1 after incrementing, so every point in dataList becomes an
        // AlertDataPoint.
        Integer startIndex = metricAlgorithmCondition.getTotalCount() - 1;
        final List<AlertDataPoint> points = Lists.newArrayList();
        // 构建规则类型为算法监控的异常点
        int index = 0;
        for (AlertJudgeResultData alertJudgeData : dataList) {
            index++;
            // With totalCount 3, startIndex is 2 and the bound is 2 - 3 + 1 = 0, so no index from
            // 1 upward is skipped.
            if (index <= startIndex - totalCount + 1) {
                continue;
            }

            // Every point carries the rule's metric key, so judge finds a single metric group per
            // window.
            AlertDataPoint alertDataPoint = new AlertDataPoint();
            alertDataPoint.setMetricKey(monitorRuleInfo.getMetricKey());
            alertDataPoint.setValue(alertJudgeData.getValue());
            alertDataPoint.setTimestamp(alertJudgeData.getTimestamp());

            // 默认算法监测正常
            alertDataPoint.setAlgorithmJudgeNormal(true);
            // Only the flag 1 marks an abnormal point; any other value leaves it normal.
            if (alertJudgeData.getAnomaly() == 1) {
                // 算法异常
                alertDataPoint.setAlgorithmJudgeNormal(false);
            }
            // Ai health
            alertDataPoint.setMetricHealth(alertJudgeData.getMetricHealth());
            points.add(alertDataPoint);
        }
        // 滑动窗口处理检测收集的数据，根据总次数进行judge。
        // 单条数据时数据大小和总次数相等。
        if (CollectionUtils.isNotEmpty(points) && points.size() >= metricAlgorithmCondition.getTotalCount()) {
            // Each start position from 0 to size - windowSize gives one window. With 5 points and
            // totalCount 3 there are three windows, [0,3), [1,4) and [2,5), so judge runs three
            // times in time order.
            int windowSize = metricAlgorithmCondition.getTotalCount();
            // 当前收集的数据点个数
            int size = points.size();
            // windowSize为总次数，判断异常点个数是否大于等于总次数的数据。
            for (int i = 0; i <= size - windowSize; i++) {
                // Points are copied with BeanUtils because judge sets level and rule fields on the
                // newest point of its list, and overlapping windows would otherwise share and
                // overwrite those objects.
                final List<AlertDataPoint> alertDataPoints = Lists.newArrayList();
                // 选取从i开始的windowSize个数据进行判断
                List<AlertDataPoint> alertDataSubPoints = points.subList(i, windowSize + i);
                if (CollectionUtils.isNotEmpty(alertDataSubPoints)) {
                    alertDataSubPoints.stream().forEach(a -> {
                        AlertDataPoint alertDataPoint = new AlertDataPoint();
                        BeanUtils.copyProperties(a, alertDataPoint);
                        alertDataPoints.add(alertDataPoint);
                    });
                    log.info("AlertStreamJudgeJob dimension: {}", dimension);
                    // 根据总次数判断异常等级。
                    judge(dimension, targetName, alertDataPoints, monitorRuleInfo, abnormalCounts, alertTime, alertPointMap, alertDataPointMap);
                }
            }
        }
    }

    /**
     * 判定异常等级或恢复，并缓存、发送告警
     *
     * @param dimension 度量
     * @param targetName 业务名称
     * @param pointList 异常指标数据
     * @param monitorRuleInfo 规则信息
     * @param thresholdCounts 各告警等级的异常次数阈值
     * @param alertTime 判定时间
     * @param alertPointMap 缓存规则告警
     * @param alertDataPointMap  缓存规则告警恢复所需数据
     */
    protected void judge(String dimension, String targetName, List<AlertDataPoint> pointList, MonitorRuleInfo monitorRuleInfo, List<Integer> thresholdCounts, long alertTime, ConcurrentHashMap<String, Object> alertPointMap, ConcurrentHashMap<String, Object> alertDataPointMap) {

        // Called once per window; a later window for the same target and dimension overwrites the
        // earlier window's entry in alertDataPointMap.
        try {
            // 根据异常点度量分组数据
            final Map<String, List<AlertDataPoint>> dataMetricGroup = pointList
                    .stream()
                    .sorted(Comparator.comparing(AlertDataPoint::getTimestamp))
                    .collect(Collectors.groupingBy(AlertDataPoint::getMetricKey));

            // Collects at most one point per metric group: either its alert point or its recovery
            // point, when judgeRecovery returns one.
            List<AlertDataPoint> alertDataPointList = Lists.newArrayList();
            // 单据规则下的某个指标判断
            String metricKey = null;
            MetricCondition condition = monitorRuleInfo.getMonitorCondition();
            List<MonitorAlertLevel> levelsCur = condition.getMonitorAlertLevelList();

            // Grouping by metric key after sorting keeps each group in time order, so the last
            // point of a group is its newest.
            for (Map.Entry<String, List<AlertDataPoint>> entryMetric : dataMetricGroup.entrySet()) {
                metricKey = entryMetric.getKey();
                List<AlertDataPoint> points = entryMetric.getValue();
                log.debug("AlertStreamJudgeJob judge points is {}", points);
                // 异常点处理中只处理最新一条数据
                int size = points.size();
                // Only the newest point in the window receives a level or a recovery result; older
                // points are only counted.
                AlertDataPoint alertPoint = points.get(size - 1);
                // 每次重新统计
                int levelSize = levelsCur.size();
                // Counts restart at zero for every window and every level, so state from earlier
                // windows never carries over.
                List<Integer> abnormalCountList = Lists.newArrayList(Collections.nCopies(levelSize, 0));
                List<MonitorAlertLevel> levels = monitorRuleInfo.getMonitorCondition().getMonitorAlertLevelList();
                CompareRuleEnum compareRuleEnum = monitorRuleInfo.getMonitorCondition().getCompareRule();

                // 遍历指标中的每一个点，判断是否符合异常条件
                for (int i = 0; i < levels.size() && null == alertPoint.getAbnormalLevel(); i++) {
                    MonitorAlertLevel level = levels.get(i);
                    Object compareValue = null;
                    Boolean res = null;
                    // A level with no configured value is skipped entirely, and its count stays
                    // zero.
                    if (level.getValue() != null) {
                        compareValue = level.getValue();
                    } else {
                        // 设定的值为空-跳过
                        continue;
                    }
                    // Counts abnormal points anywhere in the window, so a window can reach a level
                    // even when its newest point is normal.
                    for (AlertDataPoint point : points) {
                        res = point.isAlgorithmJudgeNormal();
                        log.debug("AlertStreamJudgeJob metricKey[{}] level[{}] compareRuleEnum[{}] value[{}] currentPoingExceptionCompareValue[{}]",
                                metricKey, level.getLevel(), compareRuleEnum, point.getValue(), compareValue);
                        if (null != res && !res) {
                            // 计数
                            int count = abnormalCountList.get(i) + 1;
                            abnormalCountList.set(i, count);
                            log.debug("AlertStreamJudgeJob metricKey[{}] point[{}] index[{}] current count[{}] do level[{}] exception judge count[{}]",
                                    metricKey, point, i, count, level.getLevel(), thresholdCounts.get(i));

                            // The threshold is taken from the algorithm condition's list at the
                            // same index as this level of the monitor condition, so both lists
                            // must be in the same order.
                            if (count >= thresholdCounts.get(i)) {
                                log.debug("AlertStreamJudgeJob metricKey[{}] point[{}] index[{}] current count[{}] get level[{}] exception count[{}]",
                                        metricKey, point, i, count, level.getLevel(), thresholdCounts.get(i));
                                alertPoint.setAbnormalLevel(levels.get(i).getLevel());
                                alertPoint.setMonitorRuleAbnormalValue(levels.get(i).getValue());
                                alertPoint.setTimestamp(alertPoint.getTimestamp());
                                alertPoint.setMonitorCondition(monitorRuleInfo.getMonitorCondition());
                                alertPoint.setMetricName(monitorRuleInfo.getMetricName());
                                alertPoint.setMetricModel(monitorRuleInfo.getModelId());
                                alertPoint.setMonitorRuleId(monitorRuleInfo.getId());
                                alertPoint.setTargetName(targetName);

                                alertPoint.setMonitorRuleType(monitorRuleInfo.getRuleType());

                                AlertDataPoint abnormalPoint = judgeRecovery(alertPoint, monitorRuleInfo, dimension, alertPointMap);
                                // Whether or not judgeRecovery returns a point, the level is
                                // already set on the newest point, which ends the outer level loop
                                // as well.
                                if (abnormalPoint == null) {
                                    break;
                                }
                                alertDataPointList.add(abnormalPoint);
                                log.info("AlertStreamJudgeJob metricKey[{}] get exception alert point {}", metricKey, JsonMapperUtils.toJSONString(abnormalPoint));
                                break;
                            }
                        }
                    }
                }
                // No level reached means the newest point is treated as normal and passed to
                // judgeRecovery for a possible recovery.
                if (null == alertPoint.getAbnormalLevel()) {
                    // 指标没有发生告警，判断恢复
                    alertPoint.setTargetName(targetName);
                    alertPoint.setNormal(true);
                    alertPoint.setMonitorRuleType(monitorRuleInfo.getRuleType());
                    alertPoint.setMetricName(monitorRuleInfo.getMetricName());
                    alertPoint.setMonitorRuleId(monitorRuleInfo.getId());
                    alertPoint.setMetricModel(monitorRuleInfo.getModelId());
                    alertPoint.setMetricName(monitorRuleInfo.getMetricName());
                    AlertDataPoint recoveryPoint = judgeRecovery(alertPoint, monitorRuleInfo, dimension, alertPointMap);
                    if(recoveryPoint == null){
                        // A null recovery result leaves the metric loop entirely, so any later
                        // metric group in this window is not judged.
                        break;
                    }
                    alertDataPointList.add(recoveryPoint);
                    log.debug("AlertStreamJudgeJob judgeRecovery is[{}] judge alert recoveryPoint  is {}", recoveryPoint.toString());
                }
            }

            // 单机/集群级别告警需要发送kafka到指标中心，设置健康分展示
            try {
                // 是否发送kafka
                if (monitorRuleInfo.getMetricLevel() > MetricLevelEnum.NORMAL.getValue() && judgeHealthStatus(monitorRuleInfo.getHealthRunStatus(), monitorRuleInfo.getHealthStatus(), targetName)) {
                    Map<String, Double> alertLevelScore = getAlertLevelScore(levelsCur);
                    sendMetricHealthMessage(alertDataPointList, pointList, monitorRuleInfo.getRuleType(), alertLevelScore, condition, monitorRuleInfo.getModelId(), monitorRuleInfo.getMetricKey(), targetName, dimension,alertJudgeConfiguration.getMetricHealthTopic());
                }
            } catch (Exception e) {
                log.error("AlertStreamJudgeJob sendMetricHealthMessage error", e);
            }

            // 在运行状态、发送通知时间内，缓存告警恢复所需数据
            if (CollectionUtils.isNotEmpty(alertDataPointList) && StatusEnum.active.getValue() == monitorRuleInfo.getRunStatus().intValue()
                    && monitorTimeCheck(monitorRuleInfo.getMonitorConfig(), alertTime)) {
                AlertDataPoint alertDataPoint = alertDataPointList.get(0);
                String pointTargetName = alertDataPoint.getTargetName();
                String alertDataPointKey = "";
                // An empty dimension keys the entry by target name alone, so a target "web" with
                // no tags uses "web"; otherwise the dimension text's hashCode is appended after an
                // underscore.
                if(StringUtils.isEmpty(dimension)) {
                    // 不针对维度
                    alertDataPointKey = pointTargetName;
                }else {
                    // 针对维度
                    alertDataPointKey = pointTargetName + "_" + dimension.hashCode();
                }
                alertDataPoint.setDimension(dimension);
                // 保存时间，后续判断恢复需要比较时间
                alertDataPoint.setJudgeBeginTime(alertTime);
                String alertDataPointMessage = JsonMapperUtils.toJSONString(alertDataPoint);

                alertDataPointMap.put(alertDataPointKey, alertDataPointMessage);
            }
            log.info("AlertStreamJudgeJob alertDataPointList: {}", alertDataPointList);
            // 发送通知,在运行状态、发送通知时间内，发通知
            if (CollectionUtils.isNotEmpty(alertDataPointList) && StatusEnum.active.getValue() == monitorRuleInfo.getRunStatus().intValue()
                    && monitorTimeCheck(monitorRuleInfo.getMonitorConfig(), alertTime)
                    && MonitorRuleMessageSendEnum.SEND.getValue() == monitorRuleInfo.getMessageSend().intValue()) {
                sendMessage(dimension, alertDataPointList, metricKey, monitorRuleInfo, alertTime);
            }

        } catch (Exception e) {
            // Any failure inside judging is logged and swallowed, so one bad window does not stop
            // the other windows or targets.
            log.error("AlertStreamJudgeJob judge alert point monitorRuleInfo :{} error:{}", monitorRuleInfo, e);
        }
    }


    @Override
    protected String toCamelName(String s) {
        // Each match of the inherited pattern is replaced by its first group in upper case, and
        // text between and after matches is copied unchanged.
        Matcher matcher = pattern.matcher(s);
        StringBuffer stringBuffer = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(stringBuffer, matcher.group(1).toUpperCase());
        }
        matcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }

    /**
     * 数据延迟判断
     *
     * @param dataTime
     * @param delayMaxMs
     * @param currentTime
     * @return
     */
    public boolean isDelayData(long dataTime, long delayMaxMs, long currentTime) {
        // Strictly older than currentTime - delayMaxMs counts as late. With currentTime 1000000
        // and delayMaxMs 60000, data at 939999 is late and data at 940000 is not.
        return dataTime < currentTime - delayMaxMs;
    }

    /**
     * 数据延迟判断
     *
     * @param dataTime
     * @param totalCount
     * @param intervalMs
     * @param currentTime
     * @return
     */
    public boolean isDelayData(long dataTime, int totalCount, long intervalMs, long currentTime, int delayMaxTotalInterval) {
        // The product starts as int times int and is widened to long when multiplied by
        // intervalMs, so delayMaxTotalInterval * totalCount must fit in an int.
        return dataTime < currentTime - delayMaxTotalInterval * totalCount * intervalMs;
    }

    /**
     * 数据超前判断
     *
     * @param dataTime
     * @param earlyMaxMs
     * @param currentTime
     * @return
     */
    public boolean isEarlyData(long dataTime, long earlyMaxMs, long currentTime) {
        // Strictly later than currentTime + earlyMaxMs counts as early; a timestamp exactly at the
        // bound is accepted.
        return dataTime > currentTime + earlyMaxMs;
    }
}
