/*
 * Judges one fixed-threshold monitor rule for one alert time by sliding a window of totalCount
 * points over each target's data, one tag group at a time. Every full window is passed to the
 * inherited judge method with a per-level abnormal count list. Targets run as parallel tasks on
 * the shared alert thread pool and share two concurrent maps loaded from the rule's "LAP" and
 * "LAP_DATA" Redis hashes. run waits for all tasks before writing the non-empty maps back, each
 * with a lifetime of the metric interval plus a configured extra.
 */
package com.ixnodor.aops.metric.job.alertjudge;

import com.ixnodor.aops.metric.configuration.AlertJudgeConfiguration;
import com.ixnodor.aops.metric.entity.OriginalMetricMetadata;
import com.ixnodor.aops.metric.model.MetricMetadata;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRule;
import com.ixnodor.aops.metric.model.monitorrule.alert.AlertDataPoint;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricFixedThresholdCondition;
import com.ixnodor.aops.metric.util.CaffeineRedisCache;
import com.ixnodor.aops.metric.util.CustomMetricUtils;
import com.ixnodor.aops.metric.util.RedisUtil;
import com.ixnodor.aops.metric.util.TimeIntervalUtils;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.springframework.kafka.core.KafkaTemplate;

/**
 * monitor rule 阈值监控
 */
@Slf4j
public class ThresholdAlertJudgeJob extends MonitorRuleJudgeJob {

    public ThresholdAlertJudgeJob(long alertTime, List<OriginalMetricMetadata> originalMetricMetadataList, List<MetricMetadata> metricMetadataList, MonitorRule monitorRule, RedisUtil redisUtil, KafkaTemplate<String, Object> kafkaTemplate, AlertJudgeConfiguration alertJudgeConfiguration, long interval, AlertThreadPoolFactory alertThreadPoolFactory, CaffeineRedisCache caffeineRedisCache, CustomMetricUtils customMetricUtils) {
        super(alertTime, originalMetricMetadataList, metricMetadataList, monitorRule, redisUtil, kafkaTemplate, alertJudgeConfiguration, interval, alertThreadPoolFactory, caffeineRedisCache, customMetricUtils);
    }

    @Override
    public void run() {
        long taskStartTime = System.currentTimeMillis();
        Long monitorRuleId = monitorRule.getId();
        log.info("ThresholdAlertJudgeJob single rule ruleId:{} alertTime:{} startTime:{}", monitorRuleId, alertTime, taskStartTime);

        // Checked before metricMetadataList.get(0), so an empty batch returns without touching the
        // metadata.
        if (CollectionUtils.isEmpty(originalMetricMetadataList)) {
            return;
        }

        //取当前规则对应的指标元数据，目前是对应一个指标
        MetricMetadata metricMetadata = metricMetadataList.get(0);
        log.debug("JudgeJob start judge data alertTime[{}] MetricMetadata[{}] MonitorRule [{}].", alertTime, metricMetadata, monitorRule);
        String metricKey = metricMetadata.getMetricKey();


        //数据为空
        if (CollectionUtils.isEmpty(originalMetricMetadataList)) {
            log.debug("JudgeJob metricKey[{}] data is empty, return.", metricKey);
            return;
        }

        //固定阈值策略
        MetricFixedThresholdCondition metricFixedThresholdCondition = (MetricFixedThresholdCondition) monitorRule.getMonitorCondition();
        //不同级别对应的持续次数
        List<Integer> abnormalCounts = Lists.newArrayList(Collections.nCopies(metricFixedThresholdCondition.getMonitorAlertLevelList().size(), metricFixedThresholdCondition.getAbnormalCount()));

        //获取多线程线程池
        ExecutorService executorService = alertThreadPoolFactory.getAlertJudgeThreadPool();
        log.info("current threadPool thread size ={} maxSize={}", ((ThreadPoolExecutor) executorService).getCorePoolSize(), ((ThreadPoolExecutor) executorService).getMaximumPoolSize());

        //多线程中遍历targetName
        final Map<String, List<OriginalMetricMetadata>> dataGroup = originalMetricMetadataList.stream().collect(Collectors.groupingBy(OriginalMetricMetadata::getTargetName));
        // Loaded once and shared by every target task, hence ConcurrentHashMap; the end of run
        // writes them back under the same keys.
        ConcurrentHashMap<String, Object> alertPointMap = getAlertPointMap(redisUtil.getRedisKey(monitorRule.getId().toString(), "LAP"));
        ConcurrentHashMap<String, Object> alertDataPointMap = getAlertPointMap(redisUtil.getRedisKey(monitorRule.getId().toString(), "LAP_DATA"));
        dataGroup.keySet();
        List<Future> futureList = Lists.newArrayList();
        dataGroup.entrySet().stream().forEach(data -> {
            //轮循获取targetName维度下的数据
            Future future = executorService.submit(() -> {
                //targetName
                String targetName = data.getKey();
                List<OriginalMetricMetadata> dataList = data.getValue();

                //分拆多个 tags
                Map<String, List<OriginalMetricMetadata>> metricTagsDataMap = dataList.stream().collect(Collectors.groupingBy(OriginalMetricMetadata::getMetricTags));
                // Every tag group, including the untagged "{}" group, is judged on its own with
                // its tag string as the dimension; untagged points are not merged into tagged
                // groups here.
                for (Map.Entry<String, List<OriginalMetricMetadata>> entry : metricTagsDataMap.entrySet()) {
                    process(entry.getKey(), targetName, entry.getValue(), metricKey, metricFixedThresholdCondition, metricMetadata, monitorRuleId, abnormalCounts, alertPointMap, alertDataPointMap);
                }

            });

            futureList.add(future);
        });

        // Logged before the futures are awaited, so endTime and totalTime cover grouping and task
        // submission rather than the judging.
        log.info("ThresholdAlertJudgeJob single rule ruleId:{} alertTime:{} startTime:{},endTime:{},totalTime:{}", monitorRuleId, alertTime, taskStartTime, System.currentTimeMillis(), System.currentTimeMillis() - taskStartTime);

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
            // The lifetime is the metric interval in seconds plus the alert expiry setting.
            redisUtil.hmset(redisUtil.getRedisKey(monitorRule.getId().toString(), "LAP"), alertPointMap, TimeIntervalUtils.toSeconds(metricMetadata.getMetricInterval()) + alertJudgeConfiguration.getAlertExpireSeconds());
        }
        //写入关联规则用相关缓存
        if (MapUtils.isNotEmpty(alertDataPointMap)) {
            // Same base interval, extended by the joint-rule delay time instead of the alert
            // expiry.
            redisUtil.hmset(redisUtil.getRedisKey(monitorRule.getId().toString(), "LAP_DATA"), alertDataPointMap, TimeIntervalUtils.toSeconds(metricMetadata.getMetricInterval()) + alertJudgeConfiguration.getJointRuleDelayTime());
        }
    }

    /**
     * @param targetName           直接取自内层循环的target
     * @param dataList             需要判定的数据，不需要补全
     * @param metricKey            规则涉及的metricKey
     * @param metricFixedThresholdCondition 规则
     * @param metricMetadata       指标元数据
     * @param monitorRuleId        monitorRuleId
     * @param abnormalCounts       alertCounts
     */
    private void process(String dimension, String targetName, List<OriginalMetricMetadata> dataList, String metricKey, MetricFixedThresholdCondition metricFixedThresholdCondition, MetricMetadata metricMetadata, Long monitorRuleId, List<Integer> abnormalCounts, ConcurrentHashMap<String, Object> alertPointMap,
                         ConcurrentHashMap<String, Object> alertDataPointMap) {

        // totalCount is the window size, so every judge call from this method receives exactly
        // this many points.
        int totalCount = metricFixedThresholdCondition.getTotalCount();

        int dataListSize = dataList.size();

        //如果数据条数小于totalCount，无需判定
        if (dataListSize < totalCount) {
            log.debug("JudgeJob metricKey[{}] targetName[{}] ruleId [{}] alertTime [{}] data size[{}] less than totalCount [{}], return.", metricKey, targetName, monitorRuleId, alertTime, dataListSize, totalCount);
            return;
        }

        //计算一个过滤数据的时间范围
        long startTime = alertTime - metricMetadata.getAggregationConfObject().getIntervalSeconds() * 1000L;

        //筛选在规则时间范围内，并且总数为totalCount的数据
        Integer startIndex = null;
        // The scan stops at the first point in list order whose time is after startTime; later
        // points are not checked against startTime again.
        for (int i = 0; i < dataListSize; i++) {
            OriginalMetricMetadata originalMetricMetadata = dataList.get(i);

            long metricTime = originalMetricMetadata.getMetricTime();
            //找到第一个大于startTime的点，那既是目标区间的点集的起点
            if (metricTime > startTime) {
                startIndex = i;
                log.debug("JudgeJob metricKey[{}] targetName[{}] ruleId [{}] alertTime [{}] start point is [{}].", metricKey, targetName, monitorRuleId, alertTime, originalMetricMetadata);
                break;
            }
        }

        //如果没有找到最早点，那么直接退出
        if (null == startIndex) {
            log.debug("JudgeJob metricKey[{}] targetName[{}] ruleId [{}] alertTime [{}] no data in the interval.", metricKey, targetName, monitorRuleId, alertTime);
            return;
        }


        // One window is judged for every index from startIndex on that is at least totalCount - 1,
        // each ending at that index. Example: totalCount 3, five points and startIndex 1 skip
        // index 1, then judge windows [0..2], [1..3] and [2..4], so a window can reach back before
        // startIndex.
        for (int i = startIndex; i < dataListSize; i++) {
            //已经可以凑成一个数据集，开始判定
            if (i >= totalCount - 1) {

                List<AlertDataPoint> points = Lists.newArrayList();

                // 由于在判定窗口中，认为新的点替补老的点，所以这里需要反向取totalCount个点。
                for (int j = totalCount; j > 0; j--) {
                    OriginalMetricMetadata originalMetricMetadata = dataList.get(i + 1 - j);

                    AlertDataPoint point = new AlertDataPoint();
                    point.setValue(originalMetricMetadata.getMetricValue());
                    point.setMetricKey(originalMetricMetadata.getMetricKey());
                    point.setTimestamp(originalMetricMetadata.getMetricTime());
                    point.setRawMetric(originalMetricMetadata.getRawMetric());
                    points.add(point);
                }

                //开始判定
                log.debug("JudgeJob metricKey[{}] targetName[{}] ruleId [{}] alertTime [{}] judge.", metricKey, targetName, monitorRuleId, alertTime);

                // Consecutive windows overlap by totalCount - 1 points, and each call receives the
                // same shared maps.
                judge(dimension, targetName, points, monitorRule, abnormalCounts, alertPointMap, alertDataPointMap);

            }
        }
    }

}
