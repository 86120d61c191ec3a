/*
 * Judges one relevant-type monitor rule for one alert time. It splits the raw metric points by
 * target and then by tag string, and hands each qualifying group of two or more points to the
 * inherited judge method with no abnormal counts. Each target is judged in its own task on the
 * shared alert thread pool. All tasks share two concurrent maps loaded from the rule's "LAP" and
 * "LAP_DATA" Redis hashes, and run waits for every task before writing the non-empty maps back
 * with a lifetime of the metric interval plus a configured extra.
 */
package com.ixnodor.aops.metric.job.alertjudge;

import com.ixnodor.aops.metric.configuration.AlertJudgeConfiguration;
import com.ixnodor.aops.metric.entity.OriginalMetricMetadata;
import com.ixnodor.aops.metric.model.MetricMetadata;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRule;
import com.ixnodor.aops.metric.model.monitorrule.alert.AlertDataPoint;
import com.ixnodor.aops.metric.util.CaffeineRedisCache;
import com.ixnodor.aops.metric.util.CustomMetricUtils;
import com.ixnodor.aops.metric.util.RedisUtil;
import com.ixnodor.aops.metric.util.TagsJsonUtil;
import com.ixnodor.aops.metric.util.TimeIntervalUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.kafka.core.KafkaTemplate;

@Slf4j
public class RelevantAlertJudgeJob extends MonitorRuleJudgeJob {

    public RelevantAlertJudgeJob(long alertTime,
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
        super(alertTime, originalMetricMetadataList, metricMetadataList, monitorRule, redisUtil, kafkaTemplate, alertJudgeConfiguration, interval, alertThreadPoolFactory, caffeineRedisCache, customMetricUtils);
    }

    /**
     * 关联算法判定
     */
    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        Long monitorRuleId = monitorRule.getId();
        log.info("RelevantAlertJudgeJob single rule ruleId:{} alertTime:{} startTime:{}", monitorRuleId, alertTime, startTime);

        // Only the first metadata entry is read; its metric interval sets the lifetime of both
        // Redis writes at the end. The list must hold at least one entry, because get(0) runs
        // before the empty-data check.
        MetricMetadata metricMetadata = metricMetadataList.get(0);

        //数据为空
        if (CollectionUtils.isEmpty(originalMetricMetadataList)) {
            return;
        }

        //获取多线程线程池
        ExecutorService executorService = alertThreadPoolFactory.getAlertJudgeThreadPool();
        // The pool is cast to ThreadPoolExecutor only to log its core and maximum sizes.
        log.info("current threadPool thread size ={} maxSize={}", ((ThreadPoolExecutor) executorService).getCorePoolSize(), ((ThreadPoolExecutor) executorService).getMaximumPoolSize());

        //多线程中遍历targetName
        Map<String, List<OriginalMetricMetadata>> dataGroup = originalMetricMetadataList.stream().collect(Collectors.groupingBy(OriginalMetricMetadata::getTargetName));

        // Both maps are loaded before any task starts and are shared by every task, hence
        // ConcurrentHashMap; the end of run persists them under the same keys they were read from.
        ConcurrentHashMap<String, Object> alertPointMap = getAlertPointMap(redisUtil.getRedisKey(monitorRule.getId().toString(), "LAP"));
        ConcurrentHashMap<String, Object> alertDataPointMap = getAlertPointMap(redisUtil.getRedisKey(monitorRule.getId().toString(), "LAP_DATA"));

        List<Future> futureList = Lists.newArrayList();

        dataGroup.entrySet().stream().forEach(data -> {
            //轮循获取targetName维度下的数据
            Future future = executorService.submit(() -> {
                //targetName
                String targetName = data.getKey();
                List<OriginalMetricMetadata> dataList = data.getValue();

                //分拆多个 tags
                Map<String, List<OriginalMetricMetadata>> metricTagsDataMap = dataList.stream().collect(Collectors.groupingBy(OriginalMetricMetadata::getMetricTags));
                //不指定tags 维度数据
                boolean containsKey = metricTagsDataMap.containsKey("{}");
                // Defaults to an empty list so the addAll below adds nothing when the target has
                // no untagged points.
                List<OriginalMetricMetadata> noDimensionSymbolData = Lists.newArrayList();
                if (containsKey) {
                    //不指定tags 维度数据
                    noDimensionSymbolData = metricTagsDataMap.get("{}");
                }

                // A final copy is needed because the lambda below cannot capture the reassigned
                // local.
                List<OriginalMetricMetadata> finalNoDimensionSymbolData = noDimensionSymbolData;
                metricTagsDataMap.entrySet().stream().forEach((entry) -> {
                    //全局组只有一个数据
                    if ("{}".equals(entry.getKey()) && metricTagsDataMap.size() == 1) {
                        process(null,
                                targetName,
                                entry.getValue(),
                                alertPointMap,
                                alertDataPointMap);

                    } else if (!"{}".equals(entry.getKey())) {
                        //不是全局组
                        entry.getValue().addAll(finalNoDimensionSymbolData);
                        // A null result means the merged group has fewer than two points or holds
                        // more than one accepted tag string, and the group is only logged.
                        String dimension = getDimension(entry.getValue());
                        if (StringUtils.isNotEmpty(dimension)) {
                            process(dimension, targetName, entry.getValue(), alertPointMap, alertDataPointMap);
                        } else {
                            log.warn("RelevantAlertJudgeJob data is not enough or dimensions are different, ruleId:{}, alertTime:{}, data is {}", monitorRuleId, alertTime, entry.getValue());
                        }
                    }

                });

            });

            futureList.add(future);
        });

        // Logged before the futures are awaited, so endTime and totalTime cover grouping and task
        // submission rather than the judging.
        log.info("RelevantAlertJudgeJob single rule ruleId:{} alertTime:{} startTime:{},endTime:{},totalTime:{}", monitorRuleId, alertTime, startTime, System.currentTimeMillis(), System.currentTimeMillis() - startTime);

        // Waiting on every task before the write-back keeps the results of all targets in the
        // maps. A failing task is only logged; every task is still awaited and the caches are
        // still written.
        for (Future future : futureList) {
            try {
                future.get();
            } catch (Exception e) {
                log.error("MonitorRuleJudgeJob future.get() fail, error is {}", e);
            }
        }

        //写入多窗口相关缓存
        if (MapUtils.isNotEmpty(alertPointMap)) {
            // The lifetime in seconds is the metric interval converted by TimeIntervalUtils plus
            // the alert expiry setting; for example, a 60-second interval and a 300-second expiry
            // keep the hash for 360 seconds.
            redisUtil.hmset(redisUtil.getRedisKey(monitorRule.getId().toString(), "LAP"), alertPointMap, TimeIntervalUtils.toSeconds(metricMetadata.getMetricInterval()) + alertJudgeConfiguration.getAlertExpireSeconds());
        }
        //写入关联规则用相关缓存
        if (MapUtils.isNotEmpty(alertDataPointMap)) {
            // Same base interval, but extended by the joint-rule delay time rather than the alert
            // expiry.
            redisUtil.hmset(redisUtil.getRedisKey(monitorRule.getId().toString(), "LAP_DATA"), alertDataPointMap, TimeIntervalUtils.toSeconds(metricMetadata.getMetricInterval()) + alertJudgeConfiguration.getJointRuleDelayTime());
        }
    }

    /**
     * Returns the group's single tag string, or null. Lists under two points leave the set empty
     * and give null. Otherwise only tag strings that TagsJsonUtil.isNotEmpty accepts are
     * collected, and exactly one distinct string is required. Example: one tagged point alone
     * gives null, which run logs as a warning.
     */
    private String getDimension(List<OriginalMetricMetadata> dataList) {
        String dimension = "{}";
        Set<String> dimensionSet = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(dataList) && dataList.size() >= 2) {
            for (OriginalMetricMetadata data : dataList) {
                if (TagsJsonUtil.isNotEmpty(data.getMetricTags())) {
                    dimensionSet.add(data.getMetricTags());
                }
            }
        }
        if(dimensionSet.size() == 1){
            dimension = Lists.newArrayList(dimensionSet).get(0);
        }else{
            dimension = null;
        }
        return dimension;
    }

    /**
     * @param dimension            维度，全局组为null
     * @param targetName           直接取自内层循环的target
     * @param dataList             需要判定的数据，不需要补全
     */
    private void process(String dimension,
                         String targetName, List<OriginalMetricMetadata> dataList, ConcurrentHashMap<String, Object> alertPointMap,
                         ConcurrentHashMap<String, Object> alertDataPointMap) {

        // Fewer than two points are ignored, matching the two-point minimum in getDimension.
        if (CollectionUtils.isEmpty(dataList) || dataList.size() < 2)
            return;

        // Each raw point is copied into an AlertDataPoint with its value, metric key, timestamp
        // and raw metric, in list order.
        List<AlertDataPoint> points = Lists.newArrayList();
        dataList.forEach(item -> {
            AlertDataPoint point = new AlertDataPoint();
            point.setValue(item.getMetricValue());
            point.setMetricKey(item.getMetricKey());
            point.setTimestamp(item.getMetricTime());
            point.setRawMetric(item.getRawMetric());
            points.add(point);
        });
        if (points.size() != 0) {
            // abnormalCounts is passed as null here, whereas the threshold job passes one count
            // per alert level.
            judge(dimension, targetName, points, monitorRule, null, alertPointMap, alertDataPointMap);
        }
    }

}
