/*
 * Judges period-over-period comparison rules for one rule run. Each target's raw points are split
 * by metric tags, and every tag group holding exactly two points becomes one data point carrying
 * the change from the earlier value to the later one, which goes to the inherited judge. Targets
 * run as parallel tasks on the shared alert-judge pool. All tasks write into two concurrent maps
 * loaded from Redis under the rule's "LAP" and "LAP_DATA" keys. After every task is awaited, the
 * maps that are not empty are written back with expiries based on the metric interval.
 */
package com.ixnodor.aops.metric.job.alertjudge;

import com.ixnodor.aops.metric.configuration.AlertJudgeConfiguration;
import com.ixnodor.aops.metric.entity.OriginalMetricMetadata;
import com.ixnodor.aops.metric.enums.monitorrule.CompareContentEnum;
import com.ixnodor.aops.metric.model.MetricMetadata;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRule;
import com.ixnodor.aops.metric.model.monitorrule.alert.AlertDataPoint;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricComparionCondition;
import com.ixnodor.aops.metric.util.CaffeineRedisCache;
import com.ixnodor.aops.metric.util.CustomMetricUtils;
import com.ixnodor.aops.metric.util.RedisUtil;
import com.ixnodor.aops.metric.util.TimeIntervalUtils;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.core.KafkaTemplate;

/**
 * 同比环比使用.
 */
public class ComparisonAlertJudgeJob extends MonitorRuleJudgeJob {
    private static final Logger log = LoggerFactory.getLogger(ComparisonAlertJudgeJob.class);

    /**
     * 构造函数.
     *
     * @param alertTime                 告警时间
     * @param originalMetricMetadataList 原始数据
     * @param metricMetadataList        查询的指标元数据
     * @param monitorRule               告警规则
     * @param redisUtil                 redis接口
     * @param kafkaTemplate             kafka接口
     * @param alertJudgeConfiguration   告警判断的配置
     * @param interval                  告警周期
     * @param alertThreadPoolFactory    告警的线程池
     * @param caffeineRedisCache        本地缓存
     * @param customMetricUtils         自定义指标工具类
     */
    public ComparisonAlertJudgeJob(long alertTime,
                                   List<OriginalMetricMetadata> originalMetricMetadataList,
                                   List<MetricMetadata> metricMetadataList, MonitorRule monitorRule,
                                   RedisUtil redisUtil,
                                   KafkaTemplate<String, Object> kafkaTemplate,
                                   AlertJudgeConfiguration alertJudgeConfiguration, long interval,
                                   AlertThreadPoolFactory alertThreadPoolFactory,
                                   CaffeineRedisCache caffeineRedisCache,
                                   CustomMetricUtils customMetricUtils) {
        super(alertTime, originalMetricMetadataList, metricMetadataList, monitorRule, redisUtil,
                kafkaTemplate, alertJudgeConfiguration, interval, alertThreadPoolFactory,
                caffeineRedisCache, customMetricUtils);
    }

    @Override
    public void run() {
        Long ruleId = monitorRule.getId();
        Long startTime = System.currentTimeMillis();
        log.info("ComparisonAlertJudgeJob single rule ruleId:{} alertTime:{} startTime:{}", ruleId, alertTime, startTime);
        // With no raw points nothing is judged, and neither Redis map is read or rewritten.
        if (CollectionUtils.isEmpty(originalMetricMetadataList)) {
            return;
        }

        // Only the first metadata entry is used: its key labels every point and its interval sets
        // both expiries, so the list must hold at least one entry.
        MetricMetadata metricMetadata = metricMetadataList.get(0);

        // The cast requires the rule's condition to be a comparison condition; any other type
        // throws ClassCastException before any task is submitted.
        MetricComparionCondition metricComparionCondition = (MetricComparionCondition) monitorRule.getMonitorCondition();
        ExecutorService executorService = alertThreadPoolFactory.getAlertJudgeThreadPool();
        // This log line casts the pool to ThreadPoolExecutor, so the factory must return one or
        // the run fails here.
        log.info("current threadPool thread size ={} maxSize={}", ((ThreadPoolExecutor) executorService).getCorePoolSize(), ((ThreadPoolExecutor) executorService).getMaximumPoolSize());
        // groupingBy keeps each target's points in the order of the input list, and process relies
        // on that order to tell the reference point from the current one.
        Map<String, List<OriginalMetricMetadata>> dataGroup = originalMetricMetadataList.stream().collect(Collectors.groupingBy(OriginalMetricMetadata::getTargetName));
        // Every task below shares both maps, hence the concurrent type; tasks add to them through
        // judge, and they are persisted only after all tasks are awaited.
        ConcurrentHashMap<String, Object> alertPointMap = getAlertPointMap(redisUtil.getRedisKey(monitorRule.getId().toString(), "LAP"));
        ConcurrentHashMap<String, Object> alertDataPointMap = getAlertPointMap(redisUtil.getRedisKey(monitorRule.getId().toString(), "LAP_DATA"));
        List<Future> futureList = Lists.newArrayList();
        dataGroup.entrySet().stream().forEach(data -> {
            // There is one task per target, and within it each distinct metric-tags string is
            // processed separately, so 3 targets with 2 tag combinations each give 3 tasks and 6
            // process calls.
            Future future = executorService.submit(() -> {
                String targetName = data.getKey();
                List<OriginalMetricMetadata> dataList = data.getValue();
                //指标code
                String metricKey = metricMetadata.getMetricKey();
                Map<String, List<OriginalMetricMetadata>> dimensionMetaData = dataList.stream().collect(Collectors.groupingBy(OriginalMetricMetadata::getMetricTags));
                for (Map.Entry<String, List<OriginalMetricMetadata>> entry : dimensionMetaData.entrySet()) {
                    process(entry.getKey(), targetName, entry.getValue(), metricKey,  metricComparionCondition, alertPointMap, alertDataPointMap);
                }
            });
            futureList.add(future);
        });

        // The end time is taken before the futures are awaited, so totalTime covers grouping and
        // submission rather than the judging itself.
        log.info("ComparisonAlertJudgeJob single rule ruleId:{} alertTime:{} startTime:{},endTime:{},totalTime:{}", ruleId, alertTime, startTime, System.currentTimeMillis(), System.currentTimeMillis() - startTime);
        // Every future is awaited and a failed task is only logged, so the maps below still hold
        // every other target's results. An interrupted wait returns without writing them.
        for (Future future : futureList) {
            try {
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.error("MonitorRuleJudgeJob future.get() fail, error is {}", e);
                return;
            } catch (Exception e) {
                log.error("MonitorRuleJudgeJob future.get() fail, error is {}", e);
            }
        }

        // 加上周期
        if (MapUtils.isNotEmpty(alertPointMap)) {
            // The expiry is the metric interval in seconds plus the configured alert expiry, so a
            // 60 s interval and a 300 s setting keep the hash for 360 s.
            redisUtil.hmset(redisUtil.getRedisKey(monitorRule.getId().toString(), "LAP"), alertPointMap,
                    TimeIntervalUtils.toSeconds(metricMetadata.getMetricInterval()) + alertJudgeConfiguration.getAlertExpireSeconds());
        }
        // 联合告警数据缓存
        if (MapUtils.isNotEmpty(alertDataPointMap)) {
            // The data map lives for the interval plus the joint-rule delay instead, so it expires
            // on its own schedule, separate from the state map.
            redisUtil.hmset(redisUtil.getRedisKey(monitorRule.getId().toString(), "LAP_DATA"), alertDataPointMap,
                    TimeIntervalUtils.toSeconds(metricMetadata.getMetricInterval()) + alertJudgeConfiguration.getJointRuleDelayTime());
        }
    }


    /**
     * Turns one dimension's points into a single comparison point: index 0 is the reference value
     * and index 1 the current one, in input order.
     */
    private void process(String dimension, String targetName, List<OriginalMetricMetadata> dataList, String metricKey,  MetricComparionCondition metricComparionCondition,
                         ConcurrentHashMap<String, Object> alertPointMap,ConcurrentHashMap<String, Object> alertDataPointMap) {

        // 需要恰好两个点：比较点和当前点
        if (dataList.size() == 2) {
            Double value = dataList.get(1).getMetricValue();
            Double compareValue = dataList.get(0).getMetricValue();

            Double resValue;
            //计算比较值
            if (metricComparionCondition.getCompareType().equals(CompareContentEnum.PERCENT) && compareValue != 0) {
                // Percent change: a current value of 150 against a reference of 120 gives (150/120
                // - 1) * 100 = 25.
                resValue = ((value / compareValue) - 1) * 100;
            } else {
                // Absolute difference, also used by percent rules when the reference is 0 so
                // nothing is divided by zero: 150 against 120 gives 30, and 5 against 0 gives 5.
                resValue = value - compareValue;
            }
            AlertDataPoint point = new AlertDataPoint();
            point.setMetricValue(value);
            point.setComparisonMetricValue(compareValue);
            point.setValue(resValue);
            // The timestamp and raw metric come from the current point, so the point refers to the
            // later sample; both raw values are carried alongside the computed change.
            point.setTimestamp(dataList.get(1).getMetricTime());
            point.setMetricKey(metricKey);
            point.setMonitorCondition(metricComparionCondition);
            point.setRawMetric(dataList.get(1).getRawMetric());
            // judge receives a one-element list and null for the per-level abnormal counts,
            // whereas the no-data job passes one count per level.
            List<AlertDataPoint> points = Lists.newArrayList();
            points.add(point);
            if (points.size() != 0) {
                //开始告警，points有序
                judge(dimension, targetName, points, monitorRule, null, alertPointMap, alertDataPointMap);
            }
        } else {
            // A group with one point or three points is skipped, so that dimension gets no
            // judgement this run and leaves the shared maps untouched.
            log.debug("ComparisonAlertJudgeJob error  pointList size [{}] not rt 2", dataList.size());
            return;
        }

    }


}
