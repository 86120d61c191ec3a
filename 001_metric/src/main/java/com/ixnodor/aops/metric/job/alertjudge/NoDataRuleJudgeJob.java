/*
 * Evaluates no-data rules. For each target in the rule's scope, and each dimension seen for that
 * target in a recent sampling window, it finds the longest gap between samples inside a lookback
 * window ending at the alert time and turns it into one point in seconds. The lookback length
 * comes from the largest value among the rule's alert levels. Before judging, the condition is
 * forced to a one-point, greater-or-equal check. Targets run as parallel tasks writing into two
 * concurrent maps read from Redis, and these are written back after all tasks finish.
 */
package com.ixnodor.aops.metric.job.alertjudge;

import com.ixnodor.aops.metric.common.MetricBeanFactory;
import com.ixnodor.aops.metric.configuration.AlertJudgeConfiguration;
import com.ixnodor.aops.metric.entity.OriginalMetricMetadata;
import com.ixnodor.aops.metric.entity.OriginalMetricMetadataQuery;
import com.ixnodor.aops.metric.enums.ScopeEnum;
import com.ixnodor.aops.metric.enums.monitorrule.CompareRuleEnum;
import com.ixnodor.aops.metric.enums.monitorrule.MonitorRuleTypeEnum;
import com.ixnodor.aops.metric.model.DimensionConfig;
import com.ixnodor.aops.metric.model.DimensionData;
import com.ixnodor.aops.metric.model.MetricMetadata;
import com.ixnodor.aops.metric.model.monitorrule.MonitorAlertLevel;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRule;
import com.ixnodor.aops.metric.model.monitorrule.alert.AlertDataPoint;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricNoDataCondition;
import com.ixnodor.aops.metric.service.MetadataService;
import com.ixnodor.aops.metric.service.impl.MetadataServiceImpl;
import com.ixnodor.aops.metric.util.CaffeineRedisCache;
import com.ixnodor.aops.metric.util.CustomMetricUtils;
import com.ixnodor.aops.metric.util.RedisUtil;
import com.ixnodor.aops.metric.util.TimeIntervalUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.core.KafkaTemplate;

/**
 * nodata 数据监控.
 *
 */
public class NoDataRuleJudgeJob extends MonitorRuleJudgeJob {
    private static final Logger log = LoggerFactory.getLogger(NoDataRuleJudgeJob.class);

    /**
     * metadata服务.
     */
    private MetadataService metadataService;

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
    public NoDataRuleJudgeJob(long alertTime, List<OriginalMetricMetadata> originalMetricMetadataList, List<MetricMetadata> metricMetadataList,
                              MonitorRule monitorRule, RedisUtil redisUtil, KafkaTemplate<String, Object> kafkaTemplate,
                              AlertJudgeConfiguration alertJudgeConfiguration, long interval, AlertThreadPoolFactory alertThreadPoolFactory,
                              CaffeineRedisCache caffeineRedisCache, CustomMetricUtils customMetricUtils) {
        super(alertTime, originalMetricMetadataList, metricMetadataList, monitorRule, redisUtil, kafkaTemplate, alertJudgeConfiguration, interval, alertThreadPoolFactory, caffeineRedisCache, customMetricUtils);
        // The service is looked up from the bean factory at construction and cast to its
        // implementation class, so that bean must be obtainable when the job is created.
        this.metadataService = ((MetadataServiceImpl) MetricBeanFactory.getBean(MetadataService.class));
    }

    @Override
    public void run() {
        // Any exception in the run is logged with the rule and swallowed, so a failure before the
        // write-back leaves the Redis maps as they were.
        try{

            MetricNoDataCondition  metricNoDataCondition = (MetricNoDataCondition) monitorRule.getMonitorCondition();
            // These setters change the rule's own condition object, so each level is judged on a
            // single point compared greater-or-equal, whatever the stored condition held; the
            // abnormal-count list built next therefore holds one entry of 1 per level.
            metricNoDataCondition.setTotalCount(1);
            metricNoDataCondition.setAbnormalCount(1);
            metricNoDataCondition.setCompareRule(CompareRuleEnum.GTE);
            //连续次数数
            List<Integer> abnormalCounts = Lists.newArrayList(Collections.nCopies(metricNoDataCondition.getMonitorAlertLevelList().size(), metricNoDataCondition.getAbnormalCount()));
            //描述最大值
            DoubleSummaryStatistics collect = metricNoDataCondition.getMonitorAlertLevelList().parallelStream()
                    .filter(v -> v.getValue() != null)
                    .collect(Collectors.summarizingDouble(MonitorAlertLevel::getValue));
            //告警判断得时间间隔
            Long maxMs = TimeUnit.SECONDS.toMillis((long) collect.getMax());
            // Level values are read as seconds: with levels of 60 and 300, the lookback maxMs is
            // 300000 ms and the smallest reportable gap minMs is 60000 ms.
            Long minMs = TimeUnit.SECONDS.toMillis((long) collect.getMin());
            // These two synthetic points mark the start and end of the lookback window;
            // getMaxTimeDifference splices them onto each series so that silence at either edge of
            // the window counts as a gap.
            OriginalMetricMetadata firstPoint = new OriginalMetricMetadata();
            firstPoint.setMetricTime(alertTime - maxMs);
            OriginalMetricMetadata endPoint = new OriginalMetricMetadata();
            endPoint.setMetricTime(alertTime);
            //.判断监控数据的范围
            int scopeType = metadataService.judgeScope(metricMetadataList, monitorRule);
            List<String> targetNames = metricMetadataList.get(0).getTargetNames();
            long noDataStartTime = alertTime - maxMs;
            // The dimension config, model id and metric key set on this query are what
            // getDimensionList receives below.
            OriginalMetricMetadataQuery queryNoData = new OriginalMetricMetadataQuery();
            queryNoData.setDimensionConfig(monitorRule.getDimensionConfig());
            queryNoData.setEndTime(alertTime);
            queryNoData.setStartTime(noDataStartTime);
            MetricMetadata metricMetadata = metricMetadataList.get(0);
            if (metricMetadata == null) {
                return;
            }
            queryNoData.setModelId(metricMetadata.getMetricModel());
            queryNoData.setMetricKey(metricMetadata.getMetricCode());

            // Points are grouped by target; a target in scope that sent nothing has no entry here
            // and reads as null inside its task.
            Map<String, List<OriginalMetricMetadata>> dataMetricGroup = originalMetricMetadataList.stream().collect(Collectors.groupingBy(OriginalMetricMetadata::getTargetName));
            List<String> targetNameDto = Lists.newArrayList();
            //ciid处理
            if(ScopeEnum.MODEL.getValue() == scopeType){
                targetNameDto.addAll(metadataService.getModelCiTargetNameList(monitorRule.getModelId()));
            }else{
                targetNameDto = targetNames;
            }
            // An empty scope ends the run without writing to Redis.
            if (CollectionUtils.isEmpty(targetNameDto)) {
                return;
            }
            ConcurrentHashMap<String, Object> alertPointMap = getAlertPointMap(redisUtil.getRedisKey(monitorRule.getId().toString(), "LAP"));
            ConcurrentHashMap<String, Object> alertDataPointMap = getAlertPointMap(redisUtil.getRedisKey(monitorRule.getId().toString(), "LAP_DATA"));

            // Dimensions are fetched once for all targets; a target is judged only for the
            // dimension strings found for it here, so a target with no entry produces no points at
            // all.
            Map<String, List<DimensionData>> dimensionMap = getDimensionList(queryNoData.getDimensionConfig(), queryNoData.getModelId(), queryNoData.getMetricKey());
            List<Future> futureList = Lists.newArrayList();
            ExecutorService executorService = alertThreadPoolFactory.getAlertJudgeThreadPool();
            for(String item: targetNameDto){
                // One task runs per target; the groupings and lists built inside are local to the
                // task, so getMaxTimeDifference can append to them in place.
                Future future = executorService.submit(()->{
                    List<OriginalMetricMetadata> originalMetricNoDatas = dataMetricGroup.get(item);
                    List<DimensionData> dimensionData = Lists.newArrayList();
                    if (MapUtils.isNotEmpty(dimensionMap)) {
                        dimensionData = dimensionMap.get(item);
                    }
                    Map<String,List<OriginalMetricMetadata>> metricTagsDataMap = Maps.newHashMap();
                    if (CollectionUtils.isNotEmpty(originalMetricNoDatas)) {
                         metricTagsDataMap = originalMetricNoDatas.stream().collect(Collectors.groupingBy(OriginalMetricMetadata::getMetricTags));
                    }
                    if (CollectionUtils.isNotEmpty(dimensionData)) {
                        List<String> dimensionList = dimensionData.stream().map(DimensionData::getDimensionMapStr).collect(Collectors.toList());
                            //遍历所有纬度
                        for (String dimension : dimensionList) {
                            List<AlertDataPoint> points = Lists.newArrayList();
                            // Dimension strings are looked up against metric-tags strings, so both
                            // must use the same format for a reporting dimension to be matched.
                            List<OriginalMetricMetadata> originalMetricMetadataList = metricTagsDataMap.get(dimension);
                            if (CollectionUtils.isNotEmpty(originalMetricMetadataList)) {
                                // 计算最大没数据再一次数据的时间(毫秒)
                                long maxTimeDifference = getMaxTimeDifference(originalMetricMetadataList, firstPoint, endPoint);
                                // Worked case: with the alert at 1000 s, maxMs at 300 s, minMs at
                                // 60 s and samples at 750 s and 900 s, the gaps are 50, 150 and
                                // 100 s, so the point value is 150; a largest gap below 60 s gives
                                // 0 instead.
                                if (minMs <= maxTimeDifference) {
                                    AlertDataPoint point = new AlertDataPoint();
                                    point.setValue((double) TimeUnit.MILLISECONDS.toSeconds(maxTimeDifference));
                                    point.setMetricKey(metricMetadata.getMetricCode());
                                    point.setTimestamp(alertTime);
                                    points.add(point);
                                } else {
                                    AlertDataPoint point = new AlertDataPoint();
                                    point.setValue(0D);
                                    point.setMetricKey(metricMetadata.getMetricCode());
                                    point.setTimestamp(alertTime);
                                    points.add(point);
                                }
                            } else {
                                // A dimension with no samples in the window counts as silent for
                                // the whole lookback, for example a value of 300 for a 300 s
                                // window.
                                AlertDataPoint point = new AlertDataPoint();
                                point.setValue((double) TimeUnit.MILLISECONDS.toSeconds(maxMs));
                                point.setMetricKey(metricMetadata.getMetricCode());
                                point.setTimestamp(alertTime);
                                points.add(point);
                            }
                            //开始判定告警
                            judge(dimension, item, points, monitorRule, abnormalCounts, alertPointMap, alertDataPointMap);
                        }
                    }
                });
                futureList.add(future);
            }
            for (Future future : futureList) {
                try {
                    future.get();
                } catch (Exception e) {
                    // A task that throws is only logged; the rest are still awaited and the maps
                    // are still written below.
                    log.error("MonitorRuleJudgeJob future.get() fail, error is {}", e);
                }
            }

            // 加上周期
            if (MapUtils.isNotEmpty(alertPointMap)) {
                // As in the comparison job, the expiry is the metric interval in seconds plus the
                // alert expiry, while the data map below uses the joint-rule delay instead.
                redisUtil.hmset(redisUtil.getRedisKey(monitorRule.getId().toString(), "LAP"), alertPointMap,
                        TimeIntervalUtils.toSeconds(metricMetadata.getMetricInterval()) + alertJudgeConfiguration.getAlertExpireSeconds());
            }
            // 联合告警数据缓存
            if (MapUtils.isNotEmpty(alertDataPointMap)) {
                redisUtil.hmset(redisUtil.getRedisKey(monitorRule.getId().toString(), "LAP_DATA"), alertDataPointMap,
                        TimeIntervalUtils.toSeconds(metricMetadata.getMetricInterval()) + alertJudgeConfiguration.getJointRuleDelayTime());
            }
        }catch (Exception e){
            log.error("NoDataRuleJudgeJob monitorRule[{}] ，run error {}.",monitorRule.toString(),e);
        }

    }

    /**
     * 获取纬度的count map.
     *
     * @param dimensionConfig 纬度信息
     * @param modelId         模型
     * @param metricKey       指标
     * @return 纬度数据map
     */
    public Map<String, List<DimensionData>> getDimensionList(DimensionConfig dimensionConfig, String modelId, String metricKey) {
        // 查询规则下关联的维度组合
        Map<String, List<DimensionData>> dimensionMap = Maps.newHashMap();
        //最近采样时间内的指标纬度信息
        long queryDimensionEndTime = System.currentTimeMillis();
        // The sampling window ends at the current wall-clock time, not at alertTime, and spans the
        // configured sample seconds; 3600 gives the last 3600000 ms.
        long queryDimensionStartTime = queryDimensionEndTime - TimeUnit.MILLISECONDS.convert(alertJudgeConfiguration.getNoDateDimensionSampleSeconds(), TimeUnit.SECONDS);

        // The lookup is delegated to the NODATA rule type; an empty result leaves an empty map
        // rather than null, and callers check it with isNotEmpty.
        List<DimensionData> dimensionDataList = MonitorRuleTypeEnum.NODATA.getDimensionConditions(queryDimensionStartTime, queryDimensionEndTime, modelId, metricKey, dimensionConfig);
        if (CollectionUtils.isNotEmpty(dimensionDataList)) {
            dimensionMap = dimensionDataList.stream().collect(Collectors.groupingBy(DimensionData::getTargetName));
        }
        return dimensionMap;
    }


    /**
     * 获取两两上下两点得最大间隔.
     *
     * @param originalMetricMetadataList 原始指标数据
     * @param firstPoint                第一个点(监控起始点)
     * @param endPoint                  结束点(告警时间)
     * @return 最大间隔数据
     */
    private long getMaxTimeDifference(List<OriginalMetricMetadata> originalMetricMetadataList
            , OriginalMetricMetadata firstPoint, OriginalMetricMetadata endPoint) {
        // The running maximum starts at 0, and the list is taken to be in ascending time order,
        // since a step back in time gives a negative difference that never replaces the maximum.
        long maxTimeDifference = 0;
        // 添加第一个数据（请求的参数.）
        originalMetricMetadataList.add(0, firstPoint);
        // 添加最后一个数据（请求的参数.）
        originalMetricMetadataList.add(endPoint);
        // 以第一个数据（请求的参数.）为起点，然后再循环计算其他数据
        long lastTimestamp = firstPoint.getMetricTime();
        // The first iteration compares the start marker with itself and yields 0; each later step
        // measures one gap, ending with the gap from the last real sample to alertTime. The
        // caller's list keeps both markers afterwards.
        for (OriginalMetricMetadata originalMetricMetadata : originalMetricMetadataList) {
            long currentTimeDifference = originalMetricMetadata.getMetricTime() - lastTimestamp;
            if (currentTimeDifference > maxTimeDifference) {
                maxTimeDifference = currentTimeDifference;
            }
            lastTimestamp = originalMetricMetadata.getMetricTime();
        }
        return maxTimeDifference;
    }

}
