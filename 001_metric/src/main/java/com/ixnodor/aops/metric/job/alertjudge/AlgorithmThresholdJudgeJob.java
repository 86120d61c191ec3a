/*
 * Judges one algorithm-threshold monitor rule at one alert time. For every distinct target and tag
 * set in the raw data it obtains an algorithm task id, loads those tasks' thresholds from
 * ClickHouse in batches, and groups them by task id and result time. Each target is then judged as
 * one task on the shared alert-judge pool: points are checked against their upper and lower
 * bounds, slid through windows of totalCount points, and passed to the inherited judge along with
 * two concurrent maps seeded from Redis. Once every task has finished, the non-empty maps are
 * written back to Redis with expiries.
 */
package com.ixnodor.aops.metric.job.alertjudge;

import com.ixnodor.aops.metric.configuration.AlertJudgeConfiguration;
import com.ixnodor.aops.metric.entity.AlgorithmResult;
import com.ixnodor.aops.metric.entity.OriginalMetricMetadata;
import com.ixnodor.aops.metric.enums.AlgorithmEnum;
import com.ixnodor.aops.metric.enums.MetricTypeEnum;
import com.ixnodor.aops.metric.mapper.clickhouse.AlgorithmThresholdMapper;
import com.ixnodor.aops.metric.model.AlgorithmThreshold;
import com.ixnodor.aops.metric.model.MetricMetadata;
import com.ixnodor.aops.metric.model.monitorrule.MetricModel;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRule;
import com.ixnodor.aops.metric.model.monitorrule.TransferParam;
import com.ixnodor.aops.metric.model.monitorrule.alert.AlertDataPoint;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricAlgorithmCondition;
import com.ixnodor.aops.metric.service.AlgorithmTaskService;
import com.ixnodor.aops.metric.util.CaffeineRedisCache;
import com.ixnodor.aops.metric.util.CustomMetricUtils;
import com.ixnodor.aops.metric.util.RedisUtil;
import com.ixnodor.aops.metric.util.TimeIntervalUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.kafka.core.KafkaTemplate;

@Slf4j
public class AlgorithmThresholdJudgeJob extends MonitorRuleJudgeJob {

    /**
     * Partition size for task-id queries; the 3000 default is always replaced in the constructor
     * by the value from transferParam, and it must be positive since Lists.partition rejects zero
     * or less.
     */
    int batchSize = 3000;
    /**
     * 算法阈值查询Mapper
     */
    private AlgorithmThresholdMapper algorithmThresholdMapper;
    /**
     * 算法任务处理服务类
     */
    private AlgorithmTaskService algorithmTaskService;

    public AlgorithmThresholdJudgeJob(
            long alertTime,
            List<OriginalMetricMetadata> originalMetricMetadataList,
            List<MetricMetadata> metricMetadataList,
            MonitorRule monitorRule,
            RedisUtil redisUtil,
            KafkaTemplate<String, Object> kafkaTemplate,
            AlertJudgeConfiguration alertJudgeConfiguration,
            long interval, TransferParam transferParam,
            AlertThreadPoolFactory alertThreadPoolFactory,
            CaffeineRedisCache caffeineRedisCache,
            CustomMetricUtils customMetricUtils

    ) {
        super(alertTime, originalMetricMetadataList, metricMetadataList, monitorRule, redisUtil, kafkaTemplate,
                alertJudgeConfiguration, interval, alertThreadPoolFactory, caffeineRedisCache, customMetricUtils);
        // The algorithm service and mapper come only from transferParam, so it must be non-null.
        this.algorithmTaskService = transferParam.getAlgorithmTaskService();
        this.algorithmThresholdMapper = transferParam.getAlgorithmThresholdMapper();
        this.batchSize = transferParam.getBatchSize();
    }

    @Override
    public void run() {
        long taskStartTime = System.currentTimeMillis();
        // Only the first metadata entry is used; an empty list throws here before any other check.
        MetricMetadata metricMetadata = metricMetadataList.get(0);
        log.debug("JudgeJob start judge data alertTime[{}] MetricMetadata[{}] MonitorRule [{}].",
                alertTime, metricMetadata, monitorRule);
        String metricCode = metricMetadata.getMetricCode();
        List<String> targetNames = metricMetadata.getTargetNames();

        //1.校验数据是否存在
        if (CollectionUtils.isEmpty(originalMetricMetadataList)) {
            log.debug("JudgeJob metricKey[{}] data is empty, return.", metricCode);
            return;
        }
        // When the metadata lists no target names, nothing is judged and Redis is neither read nor
        // written.
        if (CollectionUtils.isNotEmpty(targetNames)) {

            // The cast throws ClassCastException if the rule carries any other condition type.
            MetricAlgorithmCondition metricAlgorithmCondition = (MetricAlgorithmCondition) monitorRule.getMonitorCondition();

            //1.1.获取算法任务Id
            List<String> taskIds = Lists.newArrayList();

            //1.2.获取 告警级别配置列表
            List<Integer> abnormalCounts = Lists.newArrayList();
            // One entry per alert level, in the level list's order, with null where a level has no
            // value; judge receives this list as it is.
            metricAlgorithmCondition.getMonitorAlertLevelList().forEach(m -> {
                abnormalCounts.add(m.getValue() != null ? m.getValue().intValue() : null);
            });

            /**
             * 1.3.以targetName+维度为key映射对应的算法taskId
             */
            Map<MetricModel, String> algorithmTaskIdMap = Maps.newHashMap();
            // The set keeps one entry per distinct target-and-tags pair, as defined by
            // MetricModel's equality, so each pair asks for a task id once.
            Set<MetricModel> metricModelSet = Sets.newHashSet();
            originalMetricMetadataList.stream().forEach(o -> {
                metricModelSet.add(new MetricModel(o.getTargetName(), o.getMetricTags()));

            });
            metricModelSet.stream().forEach(m -> {
                // Pairs with empty tags get no task id; their points are also filtered out before
                // judging.
                if (StringUtils.isNotEmpty(m.getMetricTags())) {
                    //1.3.1.获取taskId
                    String algorithmTaskId = algorithmTaskService.getAlgorithmTaskId(metricMetadata.getMetricModel(),
                            metricCode, m.getTargetName(), metricAlgorithmCondition.getAlgorithmPrimaryId(), m.getMetricTags());
                    taskIds.add(algorithmTaskId);
                    // The key is the MetricModel itself, so the lookup must rebuild MetricModel
                    // from the same target and tags.
                    algorithmTaskIdMap.put(m, algorithmTaskId);
                }
            });
            Long startTime = 0L;

            //1.3.1.根据算法不同填充startTime
            switch (metricAlgorithmCondition.getAlgorithm()) {
                case BASELINE:
                    // BASELINE looks back totalCount aggregation intervals: totalCount 5 and a
                    // 60-second interval give alertTime minus 300,000 ms. Any algorithm other than
                    // BASELINE and VALVE keeps startTime 0.
                    startTime = alertTime - metricAlgorithmCondition.getTotalCount() *
                            (metricMetadata.getAggregationConfObject().getIntervalSeconds() * 1000L);
                    break;
                // VALVE looks back exactly one day, 86,400,000 ms before alertTime.
                case VALVE:
                    //默认取昨天阈值
                    startTime = alertTime - 1000L * 60 * 60 * 24;
                    break;
                default:
                    break;
            }


            //1.4.从ClickHouse中查询算法阈值
            Long finalStartTime = startTime;

            //1.5.对taskIds分批次查询阈值数据，规避大SQL查询问题
            List<List<String>> taskIdList = Lists.partition(taskIds, batchSize);

            // Example: 7,000 task ids with batchSize 3,000 become batches of 3,000, 3,000 and
            // 1,000; no task ids means no queries. The list is synchronized because the parallel
            // stream adds from several threads, so result order is not fixed.
            List<AlgorithmResult> algorithmResults = Collections.synchronizedList(Lists.newArrayList());
            taskIdList.stream().parallel().forEach(t -> {
                // Both queries take the same time range and algorithm scene; VALVE and every other
                // algorithm differ only in the mapper method called.
                if (AlgorithmEnum.VALVE.equals(metricAlgorithmCondition.getAlgorithm())){
                    //获取算法场景
                    String algorithmScene=metricAlgorithmCondition.getAlgorithmScene();
                    algorithmResults.addAll(algorithmThresholdMapper.getValveThresholds(finalStartTime, alertTime, t,algorithmScene));
                }else {
                    //获取算法场景
                    algorithmResults.addAll(algorithmThresholdMapper.getBaselineThresholds(finalStartTime, alertTime, t,
                            metricAlgorithmCondition.getAlgorithmScene()));
                }

            });

            // Builds task id to result time to threshold. If one task has two results at the same
            // time, whichever comes later in the unordered result list wins.
            Map<String, Map<Long, AlgorithmThreshold>> algorithmResultMap = Maps.newHashMap();
            algorithmResults.stream().forEach(a -> {
                if (algorithmResultMap.containsKey(a.getTaskId()))
                    algorithmResultMap.get(a.getTaskId()).put(a.getAlgorithmResultTime(), a.getAlgorithmThreshold());
                else {
                    Map<Long, AlgorithmThreshold> map = Maps.newHashMap();
                    map.put(a.getAlgorithmResultTime(), a.getAlgorithmThreshold());
                    algorithmResultMap.put(a.getTaskId(), map);
                }
            });
            // The pool is shared with other judge jobs, and this call may resize it to the current
            // configuration.
            ExecutorService executorService = alertThreadPoolFactory.getAlertJudgeThreadPool();
            log.info("current threadPool thread size ={} maxSize={}",
                    ((ThreadPoolExecutor) executorService).getCorePoolSize(),
                    ((ThreadPoolExecutor) executorService).getMaximumPoolSize());
            //按targetName分组元数据
            Map<String, List<OriginalMetricMetadata>> dataGroup = originalMetricMetadataList.stream()
                    .collect(Collectors.groupingBy(OriginalMetricMetadata::getTargetName));
            //算法查询算法的阈值，根据数据点进行筛选，筛选完毕放入rediskey中（告警点集合、报警数据集合）
            ConcurrentHashMap<String, Object> alertPointMap = getAlertPointMap(redisUtil.getRedisKey(monitorRule.getId().toString(), "LAP"));
            ConcurrentHashMap<String, Object> alertDataPointMap = getAlertPointMap(redisUtil.getRedisKey(monitorRule.getId().toString(), "LAP_DATA"));
            List<Future> futureList = Lists.newArrayList();
            dataGroup.entrySet().stream().forEach(data -> {

                // One task per target name; the two lookup maps it reads were fully built before
                // submission and are not changed afterwards.
                Future future = executorService.submit(() -> {
                    String targetName = data.getKey();
                    List<OriginalMetricMetadata> dataList = data.getValue();
                    // groupingBy keeps each list in its original order, which process relies on as
                    // time order; points with empty tags are dropped here.
                    Map<String, List<OriginalMetricMetadata>> dimensionMetaData =
                            dataList.stream().filter(d -> StringUtils.isNotEmpty(d.getMetricTags())).collect(Collectors.groupingBy(OriginalMetricMetadata::getMetricTags));

                    for (Map.Entry<String, List<OriginalMetricMetadata>> entry : dimensionMetaData.entrySet()) {

                        //使用targetName+维度查找对应的算法任务taskId
                        String taskId = algorithmTaskIdMap.get(new MetricModel(targetName, entry.getKey()));
                        // A pair without a task id gives a null key here, which finds no
                        // thresholds and takes the warning branch.
                        Map<Long, AlgorithmThreshold> longAlgorithmThresholdMap = algorithmResultMap.get(taskId);
                        //如果有阈值才进行筛选
                        if (MapUtils.isNotEmpty(longAlgorithmThresholdMap)) {
                            process(entry.getKey(), targetName, entry.getValue(), metricMetadata.getMetricKey(), metricAlgorithmCondition,
                                    longAlgorithmThresholdMap, metricMetadata, abnormalCounts, alertPointMap, alertDataPointMap);
                        } else {
                            log.warn("algorithm result is null, modelId is [{}], targetName is [{}], metricKey is [{}], taskId is [{}], metricTags is {}",
                                    metricMetadata.getMetricModel(), targetName, metricMetadata.getMetricKey(), taskId, entry.getKey());
                        }
                    }
                });

                futureList.add(future);
            });

            // Logged before the futures are awaited, so totalTime covers queries and submission
            // but not the per-target judging.
            log.info("AlgorithmThresholdJudgeJob single rule ruleId:{} alertTime:{} startTime:{},endTime:{},totalTime:{}", monitorRule.getId(), alertTime, taskStartTime, System.currentTimeMillis(), System.currentTimeMillis() - taskStartTime);

            // Every future is awaited and a failed task is only logged, so the maps below still
            // hold every other target's results. An interrupted wait returns without writing them.
            for (Future future : futureList) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    log.error("MonitorRuleJudgeJob future.get() interrupted, error is {}", e);
                    return;
                } catch (Exception e) {
                    log.error("MonitorRuleJudgeJob future.get() fail, error is {}", e);
                }
            }

            // The LAP hash expires after the metric interval in seconds plus alertExpireSeconds,
            // e.g. 60 + 300 = 360 seconds; the LAP_DATA hash below uses jointRuleDelayTime as the
            // extra instead.
            if (MapUtils.isNotEmpty(alertPointMap)) {
                redisUtil.hmset(redisUtil.getRedisKey(monitorRule.getId().toString(), "LAP"), alertPointMap,
                        TimeIntervalUtils.toSeconds(metricMetadata.getMetricInterval()) + alertJudgeConfiguration.getAlertExpireSeconds());
            }

            if (MapUtils.isNotEmpty(alertDataPointMap))
                redisUtil.hmset(redisUtil.getRedisKey(monitorRule.getId().toString(), "LAP_DATA"), alertDataPointMap,
                        TimeIntervalUtils.toSeconds(metricMetadata.getMetricInterval()) + alertJudgeConfiguration.getJointRuleDelayTime());
        }
    }

    /**
     * Judges one target and tag set: skips series shorter than totalCount, finds the first point
     * inside the last aggregation interval, keeps totalCount - 1 points before it, pairs each kept
     * point with its threshold, and judges every window of totalCount consecutive thresholded
     * points.
     */
    private void process(String dimension, String targetName, List<OriginalMetricMetadata> dataList, String metricKey,
                         MetricAlgorithmCondition metricAlgorithmCondition, Map<Long, AlgorithmThreshold> longAlgorithmThresholdMap,
                         MetricMetadata metricMetadata, List<Integer> abnormalCounts,
                         ConcurrentHashMap<String, Object> alertPointMap,
                         ConcurrentHashMap<String, Object> alertDataPointMap) {

        Long monitorRuleId = monitorRule.getId();

        int totalCount = metricAlgorithmCondition.getTotalCount();
        int dataListSize = dataList.size();
        // Too few raw points to fill even one window.
        if (dataListSize < totalCount) {
            log.debug("JudgeJob metricKey[{}] targetName[{}] ruleId [{}] alertTime [{}] data size[{}] less than totalCount [{}], return.",
                    metricKey, targetName, monitorRuleId, alertTime, dataListSize, totalCount);
            return;
        }
        //时间区间起点
        long startTimeDto = alertTime - TimeUnit.MILLISECONDS.convert(metricMetadata.getAggregationConfObject().getIntervalSeconds(), TimeUnit.SECONDS);

        //程序优化：因为数据有序，所以发现开始点位不进行后续计算
        Integer startIndex = null;
        // The start point is the first one at or after alertTime minus one aggregation interval;
        // e.g. a 60-second interval and alertTime 600,000 give 540,000. The early break assumes
        // the list is in ascending time.
        for (int i = 0; i < dataListSize; i++) {
            OriginalMetricMetadata originalMetricMetadata = dataList.get(i);
            long metricTime = originalMetricMetadata.getMetricTime();
            if (metricTime >= startTimeDto) {
                startIndex = i;
                log.debug("JudgeJob metricKey[{}] targetName[{}] ruleId [{}] alertTime [{}] start point is [{}].",
                        metricKey, targetName, monitorRuleId, alertTime, originalMetricMetadata);
                break;
            }
        }

        // Null when every point is older than the interval start.
        if (null == startIndex) {
            log.debug("JudgeJob metricKey[{}] targetName[{}] ruleId [{}] alertTime [{}] no data in the interval.",
                    metricKey, targetName, monitorRuleId, alertTime);
            return;
        }

        List<AlertDataPoint> points = Lists.newArrayList();
        int index = 0;
        for (OriginalMetricMetadata originalMetricMetadata : dataList) {
            index++;
            // index is 1-based, so points before position startIndex - totalCount + 1 are skipped.
            // Example: startIndex 10 and totalCount 3 skip positions 0 to 7 and keep 8, 9 and 10
            // onward, giving a first window that ends at the start point; when startIndex <
            // totalCount - 1 nothing is skipped.
            if (index <= startIndex - totalCount + 1) {
                continue;
            }

            Long currentTimestamp = originalMetricMetadata.getMetricTime();
            // Original metrics are floored to the interval boundary to match threshold keys, e.g.
            // 125,000 ms with a 60-second interval becomes 120,000; the point itself keeps its raw
            // time.
            if (MetricTypeEnum.ORIGINAL_METRIC.getValue() == metricMetadata.getMetricType()) {
                Long intervalMs = metricMetadata.getAggregationConfObject().getIntervalSeconds() * 1000L;
                currentTimestamp = (currentTimestamp / intervalMs) * intervalMs;
            }
            //获取当前点的对应的算法阈值
            AlgorithmThreshold algorithmThreshold;
            // For VALVE one threshold serves every point: whichever key the hash map iterates
            // first, regardless of time.
            if (AlgorithmEnum.VALVE.equals(metricAlgorithmCondition.getAlgorithm()))
                algorithmThreshold = longAlgorithmThresholdMap.get(longAlgorithmThresholdMap.keySet().iterator().next());
            else
                algorithmThreshold = longAlgorithmThresholdMap.get(currentTimestamp);
            //保证计算的点能够取到时间点对应的阈值
            if (null != algorithmThreshold && null != algorithmThreshold.getUp() && null != algorithmThreshold.getDown()) {
                // Points whose threshold or either bound is missing are dropped, so gaps can leave
                // fewer points than raw data.
                AlertDataPoint alertDataPoint = new AlertDataPoint();
                alertDataPoint.setMetricKey(originalMetricMetadata.getMetricKey());
                alertDataPoint.setValue(originalMetricMetadata.getMetricValue());
                alertDataPoint.setTimestamp(originalMetricMetadata.getMetricTime());
                alertDataPoint.setRawMetric(originalMetricMetadata.getRawMetric());
                //算法判断是否是异常点
                alertDataPoint.setAlgorithmJudgeNormal(
                        !(metricAlgorithmCondition.getCompareRule().compareAlgorithmValue(
                                originalMetricMetadata.getMetricValue(), algorithmThreshold.getUp(), algorithmThreshold.getDown()))
                );
                // Health is computed only for points judged abnormal.
                if (!alertDataPoint.isAlgorithmJudgeNormal())
                    alertDataPoint.setMetricHealth(algorithmTaskService.computeAiHealth(alertDataPoint.getValue(),
                            algorithmThreshold.getYhat(), algorithmThreshold.getUp(), algorithmThreshold.getDown(),
                            metricAlgorithmCondition.getAlgorithm().getAlgorithmEnglishName()));
                points.add(alertDataPoint);
            }
        }

        if (CollectionUtils.isNotEmpty(points)) {
            // Dropped points may leave too few to fill one window.
            if (points.size() < metricAlgorithmCondition.getTotalCount()) {
                return;
            }
            int windowSize = metricAlgorithmCondition.getTotalCount();
            int size = points.size();
            // Windows slide one point at a time: 5 points and totalCount 3 give windows starting
            // at 0, 1 and 2. Each window gets shallow copies of its points, so overlapping windows
            // do not share point objects.
            for (int i = 0; i <= size - windowSize; i++) {
                List<AlertDataPoint> alertDataPoints = Lists.newArrayList();
                List<AlertDataPoint> alertDataSubPoints = points.subList(i, windowSize + i);
                // With totalCount 0 every window is empty and is skipped.
                if (CollectionUtils.isNotEmpty(alertDataSubPoints)) {
                    alertDataSubPoints.stream().forEach(a -> {
                        AlertDataPoint alertDataPoint = new AlertDataPoint();
                        BeanUtils.copyProperties(a, alertDataPoint);
                        alertDataPoints.add(alertDataPoint);
                    });
                    //对滑动窗口内的点进行告警判断
                    judge(dimension, targetName, alertDataPoints, monitorRule, abnormalCounts, alertPointMap, alertDataPointMap);
                }
            }
        }

    }
}
