/*
 * Maps each numeric monitor rule type to an enum constant, and each constant has its own way to
 * parse the rule condition, build the query-data job, shape the metric metadata query, list
 * original metric rows, build the judge job and score metric health. Each constant keeps its own
 * copies of the mapper, Redis, Kafka, cache and metric helpers in private fields. Those fields
 * stay null until the nested Spring component ServiceInjector calls setService after its own
 * injection. getOriginalMetricMetadataQuery reads the rule and the alert time back from the
 * MonitorRuleQueryDataJob that getQueryDataJob builds.
 */
package com.ixnodor.aops.metric.enums.monitorrule;

import com.alibaba.fastjson.JSON;
import com.ixnodor.aops.metric.configuration.AlertJudgeConfiguration;
import com.ixnodor.aops.metric.entity.OriginalMetricMetadata;
import com.ixnodor.aops.metric.entity.OriginalMetricMetadataQuery;
import com.ixnodor.aops.metric.job.alertjudge.AlertThreadPoolFactory;
import com.ixnodor.aops.metric.job.alertjudge.AlgorithmThresholdJudgeJob;
import com.ixnodor.aops.metric.job.alertjudge.ComparisonAlertJudgeJob;
import com.ixnodor.aops.metric.job.alertjudge.JointAlertRuleJudgeJob;
import com.ixnodor.aops.metric.job.alertjudge.MonitorRuleJudgeJob;
import com.ixnodor.aops.metric.job.alertjudge.NoDataRuleJudgeJob;
import com.ixnodor.aops.metric.job.alertjudge.RelevantAlertJudgeJob;
import com.ixnodor.aops.metric.job.alertjudge.ThresholdAlertJudgeJob;
import com.ixnodor.aops.metric.job.monitor.MonitorRuleQueryDataJob;
import com.ixnodor.aops.metric.mapper.clickhouse.AlgorithmThresholdMapper;
import com.ixnodor.aops.metric.mapper.clickhouse.OriginalMetadataMapper;
import com.ixnodor.aops.metric.model.DimensionConfig;
import com.ixnodor.aops.metric.model.DimensionData;
import com.ixnodor.aops.metric.model.MetricMetadata;
import com.ixnodor.aops.metric.model.monitorrule.MonitorAlertLevel;
import com.ixnodor.aops.metric.model.monitorrule.MonitorConfig;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRule;
import com.ixnodor.aops.metric.model.monitorrule.TransferParam;
import com.ixnodor.aops.metric.model.monitorrule.alert.AlertDataPoint;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricAlgorithmCondition;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricComparionCondition;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricCondition;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricFixedThresholdCondition;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricJointRuleCondition;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricNoDataCondition;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricRelevantCondition;
import com.ixnodor.aops.metric.service.AlgorithmTaskService;
import com.ixnodor.aops.metric.util.CaffeineRedisCache;
import com.ixnodor.aops.metric.util.CustomMetricUtils;
import com.ixnodor.aops.metric.util.RedisUtil;
import com.ixnodor.aops.metric.util.TimeIntervalUtils;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Component;

/**
 * 监控规则类别枚举类
 */
public enum  MonitorRuleTypeEnum {
    /**
     * 静态阈值类型
     */
    THRESHOLD(1,"静态阈值"){
        // These are instance fields of this constant's body. They hold the same Spring-wired
        // helpers that every other constant receives through setService, and they stay null until
        // ServiceInjector has run.
        private OriginalMetadataMapper originalMetadataMapper;
        private AlertThreadPoolFactory alertThreadPoolFactory;
        private RedisUtil redisUtil;
        private KafkaTemplate<String, Object> kafkaTemplate;
        private AlertJudgeConfiguration alertJudgeConfiguration;

        private CaffeineRedisCache caffeineRedisCache;
        private CustomMetricUtils customMetricUtils;
        @Override
        public MonitorRuleQueryDataJob getQueryDataJob(MonitorRule monitorRule, long alertTime) {
            // Passes THRESHOLD itself as the job's rule type, together with the injected thread
            // pool factory and Redis helper. If this is called before setService has run, the job
            // gets null for both helpers.
            return new MonitorRuleQueryDataJob(monitorRule,alertTime, THRESHOLD,monitorRule.getTargetNames(),alertThreadPoolFactory,redisUtil);
        }

        // metricMetadataList must not be empty, because its first entry supplies the interval. An
        // empty list throws IndexOutOfBoundsException before the job is constructed.
        @Override
        public MonitorRuleJudgeJob getJudgeJob(long alertTime, List<OriginalMetricMetadata> originalMetricMetadataList, List<MetricMetadata> metricMetadataList, MonitorRule monitorRule,AlertThreadPoolFactory alertThreadPoolFactory) {
            // The judge job uses the factory passed as a parameter, not the injected field, and it
            // gets the interval of the first metadata entry, as the query does.
            return new ThresholdAlertJudgeJob(alertTime,  originalMetricMetadataList, metricMetadataList,  monitorRule, redisUtil,  kafkaTemplate,  alertJudgeConfiguration, metricMetadataList.get(0).getAggregationConfObject().getIntervalSeconds(),alertThreadPoolFactory,caffeineRedisCache,customMetricUtils);
        }

        // Static threshold rules use only the default window. That window ends at the query job's
        // alert time and reaches back by the first metadata entry's interval times the condition's
        // totalCount.
        @Override
        public OriginalMetricMetadataQuery getOriginalMetricMetadataQuery(List<MetricMetadata> metricMetadataList, MonitorRuleQueryDataJob job) {
            MetricMetadata metricMetadata = metricMetadataList.get(0);
            OriginalMetricMetadataQuery query = MonitorRuleTypeEnum.getDefaultMetadataQuery(metricMetadata, job);
            return query;
        }

        @Override
        public List<OriginalMetricMetadata> listOriginalMetric(OriginalMetricMetadataQuery query) {
            // Reads raw per-dimension rows for the window. COMPARION differs because it reads
            // aggregated rows, and RELEVANT differs because it reads rows alongside a second
            // metric.
            return originalMetadataMapper.getOriginalMetricDimension(query);
        }

        @Override
        public MetricCondition parseCondition(String conditionStr) {
            // Each constant binds the same kind of JSON text to its own condition subclass, so the
            // rule type decides which fields are read from the string.
            return JSON.parseObject(conditionStr,MetricFixedThresholdCondition.class);
        }

        @Override
        public void setService( OriginalMetadataMapper originalMetadataMapper , AlertThreadPoolFactory alertThreadPoolFactory,
                                RedisUtil redisUtil,  KafkaTemplate<String, Object> kafkaTemplate, TransferParam transferParam,
                                AlertJudgeConfiguration alertJudgeConfiguration,  CaffeineRedisCache caffeineRedisCache, CustomMetricUtils customMetricUtils) {
            // transferParam is accepted only because every constant shares one signature. This
            // constant does not keep it.
            this.originalMetadataMapper = originalMetadataMapper;
            this.alertThreadPoolFactory = alertThreadPoolFactory;
            this.redisUtil = redisUtil;
            this.kafkaTemplate = kafkaTemplate;
            this.alertJudgeConfiguration = alertJudgeConfiguration;
            this.caffeineRedisCache = caffeineRedisCache;
            this.customMetricUtils = customMetricUtils;

        }

        @Override
        public List<DimensionData> getDimensionConditions(long queryDimensionStartTime, long queryDimensionEndTime, String modelId,String metricKey, DimensionConfig dimensionConfig) {
            // Every constant that queries here passes null in the fifth position and hands the
            // caller's dimension config through unchanged. JOINT returns null instead of querying.
            List<DimensionData> dbList = originalMetadataMapper.getAllDimensionData(queryDimensionStartTime, queryDimensionEndTime,modelId,metricKey ,null,dimensionConfig);
            return dbList;
        }

        @Override
        public double computeMetricHealth(List<AlertDataPoint>alertDataPointList, List<AlertDataPoint> pointList, Integer ruleType, Map<String, Double> alertLevelScore,MetricCondition condition) {
            // Health starts at 100. It stays 100 when there are no alert points, when the first
            // alert point has no level, or when no point of that metric crosses any level.
            double metricHealth = 100;
            if (CollectionUtils.isNotEmpty(alertDataPointList)) {
                //在告警等级最高的数据点里面取一个最新的数据点；
                AlertDataPoint alertPoint = alertDataPointList.get(0);
                // Only the first alert point is used, and only to pick the metric key. The
                // caller's list order therefore decides which metric is scored.
                if (null != alertPoint && StringUtils.isNotEmpty(alertPoint.getAbnormalLevel())) {
                    double subMetricHealth = 0;
                    int abnormalCount = 0;
                    // Every point in pointList with the same metric key is scored, not only the
                    // alert points. The result is therefore an average over matching points of the
                    // whole list.
                    for (AlertDataPoint point : pointList) {
                        if (alertPoint.getMetricKey().equals(point.getMetricKey())) {
                            String level = null;
                            // Levels are tried in list order, and the first level whose threshold
                            // the value passes decides the score; levels with a null value are
                            // skipped. Example, assuming the rule tests greater-than, levels
                            // [critical 90, warning 80] and scores critical=20, warning=60: 95
                            // scores 20, 85 scores 60, 70 scores nothing.
                            for (MonitorAlertLevel monitorAlertLevel : condition.getMonitorAlertLevelList()) {
                                if (null!=monitorAlertLevel.getValue()) {
                                    boolean abnormal = condition.getCompareRule().compareValue(point.getValue(), monitorAlertLevel.getValue());
                                    if (abnormal) {
                                        level = monitorAlertLevel.getLevel();
                                        if (StringUtils.isNotEmpty(level)) {
                                            // alertLevelScore must hold every level named in the
                                            // condition. A missing key makes get return null, and
                                            // adding that null to a double throws
                                            // NullPointerException.
                                            subMetricHealth = subMetricHealth + alertLevelScore.get(level);
                                            abnormalCount++;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The average covers abnormal points only. With the example values 95, 85 and
                    // 70, the result is (20 + 60) / 2 = 40.
                    if (abnormalCount > 0) {
                        metricHealth = subMetricHealth / abnormalCount;
                    }
                }
            }
            return metricHealth;
        }
    },

    /**
     * 同环比类型
     */
    COMPARION(2,"同环比"){
        // These are the same helper fields as in THRESHOLD, plus an interval field that this
        // constant hands to its judge job.
        private OriginalMetadataMapper originalMetadataMapper;
        private AlertThreadPoolFactory alertThreadPoolFactory;
        private RedisUtil redisUtil;
        private KafkaTemplate<String, Object> kafkaTemplate;
        private long interval;
        private AlertJudgeConfiguration alertJudgeConfiguration;
        private CaffeineRedisCache caffeineRedisCache;
        private CustomMetricUtils customMetricUtils;


        @Override
        public MonitorRuleQueryDataJob getQueryDataJob(MonitorRule monitorRule, long alertTime) {
            // Builds the same query job as the other types, tagged COMPARION so the job carries
            // this constant as its type.
            return new MonitorRuleQueryDataJob(monitorRule,alertTime, COMPARION,monitorRule.getTargetNames(),alertThreadPoolFactory,redisUtil);
        }

        @Override
        public MonitorRuleJudgeJob getJudgeJob(long alertTime, List<OriginalMetricMetadata> originalMetricMetadataList, List<MetricMetadata> metricMetadataList, MonitorRule monitorRule,AlertThreadPoolFactory alertThreadPoolFactory) {
            // Unlike THRESHOLD, this passes the constant's interval field instead of reading an
            // interval from metricMetadataList.
            return new ComparisonAlertJudgeJob(alertTime, originalMetricMetadataList, metricMetadataList, monitorRule,redisUtil, kafkaTemplate, alertJudgeConfiguration,interval,alertThreadPoolFactory,caffeineRedisCache,customMetricUtils);
        }

        @Override
        public OriginalMetricMetadataQuery getOriginalMetricMetadataQuery(List<MetricMetadata> metricMetadataList,MonitorRuleQueryDataJob job) {
            // Starts from the default window and then replaces its start time. The condition's
            // totalCount therefore has no effect on the current window for this type.
            MetricMetadata metricMetadata = metricMetadataList.get(0);
            OriginalMetricMetadataQuery query = MonitorRuleTypeEnum.getDefaultMetadataQuery(metricMetadata, job);
            // The rule's condition must already be a MetricComparionCondition, as this constant's
            // parseCondition returns. Any other condition class throws ClassCastException here.
            MetricComparionCondition metricComparionCondition =(MetricComparionCondition) job.getMonitorRule().getMonitorCondition();
            long timeWindowMills = TimeIntervalUtils.toMilliSeconds(metricComparionCondition.getTimeWindow());
            long offSetMills = TimeIntervalUtils.toMilliSeconds(metricComparionCondition.getOffsetTime());
            long endTime = query.getEndTime();
            // Example: take alert time T, with timeWindow converting to 300000 ms and offset to
            // 86400000 ms. The current window is [T-300000, T], and the comparison window is
            // [T-86700000, T-86400000]. Both windows have the same length.
            long startTime =endTime -timeWindowMills;
            long compareEndTime = endTime -offSetMills;
            long compareStartTime = startTime -offSetMills;
            // The aggregation name is put into the query because this type lists aggregated rows,
            // not raw ones.
            query.setAggrType(metricComparionCondition.getAgg().getName());
            query.setStartTime(startTime);
            query.setCompareStartTime(compareStartTime);
            query.setCompareEndTime(compareEndTime);
            return query;
        }

        @Override
        public List<OriginalMetricMetadata> listOriginalMetric(OriginalMetricMetadataQuery query) {
            // Reads aggregated per-dimension values, using the aggregation type and both windows
            // set while the query was built.
            return originalMetadataMapper.getOriginalMetricAggregationDimension(query);
        }

        @Override
        public void setService( OriginalMetadataMapper originalMetadataMapper , AlertThreadPoolFactory alertThreadPoolFactory,
                                RedisUtil redisUtil,  KafkaTemplate<String, Object> kafkaTemplate, TransferParam transferParam,
                                AlertJudgeConfiguration alertJudgeConfiguration,  CaffeineRedisCache caffeineRedisCache, CustomMetricUtils customMetricUtils) {
            this.originalMetadataMapper = originalMetadataMapper;
            this.alertThreadPoolFactory = alertThreadPoolFactory;
            this.redisUtil = redisUtil;
            this.kafkaTemplate = kafkaTemplate;
            this.alertJudgeConfiguration = alertJudgeConfiguration;
            this.caffeineRedisCache = caffeineRedisCache;
            this.customMetricUtils = customMetricUtils;
        }

        @Override
        public List<DimensionData> getDimensionConditions(long queryDimensionStartTime, long queryDimensionEndTime, String modelId, String metricKey,DimensionConfig dimensionConfig) {
            List<DimensionData> dbList = originalMetadataMapper.getAllDimensionData(queryDimensionStartTime, queryDimensionEndTime,modelId,metricKey,null,dimensionConfig);
            return dbList;
        }

        @Override
        public MetricCondition parseCondition(String conditionStr) {
            return JSON.parseObject(conditionStr,MetricComparionCondition.class);
        }

        @Override
        public double computeMetricHealth(List<AlertDataPoint>alertDataPointList, List<AlertDataPoint> pointList, Integer ruleType, Map<String, Double> alertLevelScore,MetricCondition condition) {
            // Health here is just the score of the first alert point's level. pointList and the
            // condition are not used.
            double metricHealth = 100;
            if (CollectionUtils.isNotEmpty(alertDataPointList)) {
                //在告警等级最高的数据点里面取一个最新的数据点；
                AlertDataPoint alertPoint = alertDataPointList.get(0);
                if(null != alertPoint && StringUtils.isNotEmpty(alertPoint.getAbnormalLevel()) ){
                    // The score map must contain that level. A missing key yields null, and
                    // unboxing it into the double throws NullPointerException.
                    metricHealth = alertLevelScore.get(alertPoint.getAbnormalLevel());
                }
            }
            return metricHealth;
        }
    },
    /**
     * 智能算法类型
     */
    ALGORITHM(3,"智能算法"){
        // ALGORITHM has the same helper fields as the other types, plus transferParam, which only
        // this constant stores.
        private OriginalMetadataMapper originalMetadataMapper;
        private AlertThreadPoolFactory alertThreadPoolFactory;
        private RedisUtil redisUtil;
        private KafkaTemplate<String, Object> kafkaTemplate;
        private AlertJudgeConfiguration alertJudgeConfiguration;
        private TransferParam transferParam;
        private CaffeineRedisCache caffeineRedisCache;
        private CustomMetricUtils customMetricUtils;

        @Override
        public OriginalMetricMetadataQuery getOriginalMetricMetadataQuery(List<MetricMetadata> metricMetadataList, MonitorRuleQueryDataJob job) {
            // Algorithm rules use the same default window as THRESHOLD, built from the first
            // metadata entry's interval.
            MetricMetadata metricMetadata = metricMetadataList.get(0);
            OriginalMetricMetadataQuery query = MonitorRuleTypeEnum.getDefaultMetadataQuery(metricMetadata, job);
            return query;
        }
        @Override
        public MonitorRuleQueryDataJob getQueryDataJob(MonitorRule monitorRule, long alertTime) {
            return new MonitorRuleQueryDataJob(monitorRule,alertTime, ALGORITHM,monitorRule.getTargetNames(),alertThreadPoolFactory,redisUtil);
        }

        @Override
        public MonitorRuleJudgeJob getJudgeJob(long alertTime, List<OriginalMetricMetadata> originalMetricMetadataList, List<MetricMetadata> metricMetadataList,MonitorRule monitorRule,AlertThreadPoolFactory alertThreadPoolFactory) {
            // This is the only judge job that receives transferParam, which carries the configured
            // batch size, the algorithm threshold mapper and the algorithm task service.
            return new AlgorithmThresholdJudgeJob(alertTime, originalMetricMetadataList, metricMetadataList,monitorRule, redisUtil, kafkaTemplate, alertJudgeConfiguration,metricMetadataList.get(0).getAggregationConfObject().getIntervalSeconds(),transferParam,alertThreadPoolFactory,caffeineRedisCache,customMetricUtils);
        }


        @Override
        public List<OriginalMetricMetadata> listOriginalMetric(OriginalMetricMetadataQuery query) {
            return originalMetadataMapper.getOriginalMetricDimension(query);
        }

        @Override
        public MetricCondition parseCondition(String conditionStr) {
            return JSON.parseObject(conditionStr,MetricAlgorithmCondition.class);
        }
        @Override
        public void setService(  OriginalMetadataMapper originalMetadataMapper, AlertThreadPoolFactory alertThreadPoolFactory,
                                 RedisUtil redisUtil,  KafkaTemplate<String, Object> kafkaTemplate, TransferParam transferParam,
                                 AlertJudgeConfiguration alertJudgeConfiguration, CaffeineRedisCache caffeineRedisCache, CustomMetricUtils customMetricUtils) {
            this.originalMetadataMapper = originalMetadataMapper;
            this.alertThreadPoolFactory = alertThreadPoolFactory;
            this.redisUtil = redisUtil;
            this.kafkaTemplate = kafkaTemplate;
            this.alertJudgeConfiguration = alertJudgeConfiguration;
            // A fresh TransferParam is built for each constant in the injector loop. Only this
            // constant keeps its copy.
            this.transferParam = transferParam;
            this.caffeineRedisCache = caffeineRedisCache;
            this.customMetricUtils = customMetricUtils;
        }
        @Override
        public List<DimensionData> getDimensionConditions(long queryDimensionStartTime, long queryDimensionEndTime, String modelId, String metricKey, DimensionConfig dimensionConfig) {
            List<DimensionData> dbList = originalMetadataMapper.getAllDimensionData(queryDimensionStartTime, queryDimensionEndTime,modelId,metricKey,null,dimensionConfig);
            return dbList;
        }

        @Override
        public double computeMetricHealth(List<AlertDataPoint>alertDataPointList, List<AlertDataPoint> pointList, Integer ruleType,Map<String, Double> alertLevelScore, MetricCondition condition) {
            // Averages the health values already stored on points that share the first alert
            // point's metric key and that the algorithm judged abnormal.
            double metricHealth = 100;
            if (CollectionUtils.isNotEmpty(alertDataPointList)) {
                AlertDataPoint alertPoint = alertDataPointList.get(0);
                if(null != alertPoint && StringUtils.isNotEmpty(alertPoint.getAbnormalLevel()) ){
                    double subMetricHealth = 0;
                    int abnormalCount = 0;
                    for (AlertDataPoint point :pointList) {
                        if (alertPoint.getMetricKey().equals(point.getMetricKey())) {
                            if (!point.isAlgorithmJudgeNormal()) {
                                // A point with no stored health still counts in the divisor but
                                // adds 0. For example, values 40, null and 80 give (40 + 0 + 80) /
                                // 3 = 40.
                                if (null!=point.getMetricHealth()) {
                                    subMetricHealth = subMetricHealth + point.getMetricHealth();
                                }
                                abnormalCount++;
                            }
                        }
                    }
                    // If every point of that metric was judged normal, the count stays 0 and
                    // health stays at 100.
                    if (abnormalCount>0) {
                        metricHealth = subMetricHealth/abnormalCount;
                    }
                }
            }
            return metricHealth;
        }
    },
    /**
     * 关联告警类型
     */
    RELEVANT(4,"关联告警"){

        private OriginalMetadataMapper originalMetadataMapper;
        private AlertThreadPoolFactory alertThreadPoolFactory;
        private RedisUtil redisUtil;
        private KafkaTemplate<String, Object> kafkaTemplate;
        private AlertJudgeConfiguration alertJudgeConfiguration;
        private CaffeineRedisCache caffeineRedisCache;
        private CustomMetricUtils customMetricUtils;


        @Override
        public MonitorRuleQueryDataJob getQueryDataJob(MonitorRule monitorRule, long alertTime) {
            return new MonitorRuleQueryDataJob(monitorRule,alertTime, RELEVANT,monitorRule.getTargetNames(),alertThreadPoolFactory,redisUtil);
        }

        @Override
        public MonitorRuleJudgeJob getJudgeJob(long alertTime, List<OriginalMetricMetadata> originalMetricMetadataList, List<MetricMetadata> metricMetadataList, MonitorRule monitorRule,AlertThreadPoolFactory alertThreadPoolFactory) {
            // Hands over the smallest interval among all metrics, the same metric that
            // getOriginalMetricMetadataQuery treats as the main one. On an empty list, getAsLong
            // throws NoSuchElementException.
            return new RelevantAlertJudgeJob(alertTime, originalMetricMetadataList, metricMetadataList, monitorRule,redisUtil, kafkaTemplate, alertJudgeConfiguration,metricMetadataList.stream().mapToLong(item -> item.getAggregationConfObject().getIntervalSeconds()).min().getAsLong(),alertThreadPoolFactory,caffeineRedisCache,customMetricUtils);
        }


        @Override
        public OriginalMetricMetadataQuery getOriginalMetricMetadataQuery(List<MetricMetadata> metricMetadataList,MonitorRuleQueryDataJob job) {
            // The metric with the smallest aggregation interval becomes the main metric and drives
            // the default window. On an empty list, get throws before the emptiness check below is
            // reached.
            MetricMetadata metricMetadata = metricMetadataList
                    .stream().min(Comparator.comparing(item -> item.getAggregationConfObject().getIntervalSeconds())).get();
            long minIntervalSeconds = metricMetadata.getAggregationConfObject().getIntervalSeconds();
            //最小间隔的指标为主指标，计算主指标的原始时间间隔
            OriginalMetricMetadataQuery query = MonitorRuleTypeEnum.getDefaultMetadataQuery(metricMetadata, job);

            if (CollectionUtils.isNotEmpty(metricMetadataList)) {
                // Each metric whose id differs from the main one writes the relevant fields. The
                // query holds only one relevant key and one window, so with several such metrics
                // the last one in list order is what remains.
                metricMetadataList.forEach(item -> {
                    // 是否是非主指标
                    if (!item.getId().equals(metricMetadata.getId())) {
                        long endTime = query.getEndTime();
                        long startTimeQuery = 0L;
                        // 计算非主指标开始时间和结束时间
                        //非主指标的原始间隔
                        long relevantIntervalSeconds = item.getAggregationConfObject().getIntervalSeconds();
                        //原始间隔大于主指标的原始间隔时，总个数为2，否则总个数为1
                        int totalCount = relevantIntervalSeconds > minIntervalSeconds? 2 : 1;
                        // Example: a main interval of 60 s and another interval of 300 s give
                        // totalCount 2, so start = end - 600000 ms. A second metric at 60 s would
                        // get totalCount 1, so start = end - 60000 ms.
                        startTimeQuery = endTime - relevantIntervalSeconds * totalCount * 1000L;
                        query.setRelevantMetricKey(item.getMetricCode());
                        // The relevant window ends where the main window ends, at the alert time,
                        // so both metrics are read up to the same moment.
                        query.setRelevantEndTime(endTime);
                        query.setRelevantStartTime(startTimeQuery);
                        // The rule's dimension filter is copied to the relevant side as well, so
                        // both metrics are narrowed by the same dimensions.
                        if (null!=job.getMonitorRule().getDimensionConfig()) {
                            query.setRelevantDimensionConfig(job.getMonitorRule().getDimensionConfig());
                        }
                    }
                });
            }
            return query;
        }

        @Override
        public List<OriginalMetricMetadata> listOriginalMetric(OriginalMetricMetadataQuery query) {
            // Reads rows for the main metric together with the relevant metric key, window and
            // dimensions set on the query.
            return originalMetadataMapper.getOriginalMetricRelevantDimension(query);
        }

        @Override
        public MetricCondition parseCondition(String conditionStr) {
            return JSON.parseObject(conditionStr,MetricRelevantCondition.class);
        }

        @Override
        public void setService(  OriginalMetadataMapper originalMetadataMapper, AlertThreadPoolFactory alertThreadPoolFactory,
                                 RedisUtil redisUtil,  KafkaTemplate<String, Object> kafkaTemplate, TransferParam transferParam,
                                 AlertJudgeConfiguration alertJudgeConfiguration,  CaffeineRedisCache caffeineRedisCache, CustomMetricUtils customMetricUtils) {
            this.originalMetadataMapper = originalMetadataMapper;
            this.alertThreadPoolFactory = alertThreadPoolFactory;
            this.redisUtil = redisUtil;
            this.kafkaTemplate = kafkaTemplate;
            this.alertJudgeConfiguration = alertJudgeConfiguration;
            this.caffeineRedisCache = caffeineRedisCache;
            this.customMetricUtils = customMetricUtils;
        }

        @Override
        public List<DimensionData> getDimensionConditions(long queryDimensionStartTime, long queryDimensionEndTime, String modelId, String metricKey, DimensionConfig dimensionConfig) {
            List<DimensionData> dbList = originalMetadataMapper.getAllDimensionData(queryDimensionStartTime, queryDimensionEndTime,modelId,metricKey,null,dimensionConfig);
            return dbList;
        }

        @Override
        public double computeMetricHealth(List<AlertDataPoint>alertDataPointList, List<AlertDataPoint> pointList, Integer ruleType, Map<String, Double> alertLevelScore,MetricCondition condition) {
            double metricHealth = 100;
            // Needs at least two alert points. With zero or one point, health stays at 100.
            if (CollectionUtils.isNotEmpty(alertDataPointList) && alertDataPointList.size()>=2) {
                AlertDataPoint alertPoint = alertDataPointList.get(0);
                for(AlertDataPoint alertDataPoint:alertDataPointList){
                    // A single alert point with no level returns 100 at once, even when other
                    // points carry high levels.
                    if (StringUtils.isEmpty(alertDataPoint.getAbnormalLevel())){
                        return metricHealth;
                    }
                    // Keeps the point with the largest level value, and because the test is
                    // strict, a tie keeps the earlier point. Example: level values 1, 3, 3, 2
                    // select the first point with 3.
                    if(alertDataPoint.getAbnormalLevelValue()>alertPoint.getAbnormalLevelValue()){
                        alertPoint = alertDataPoint;
                    }
                }
                if (null != alertPoint && StringUtils.isNotEmpty(alertPoint.getAbnormalLevel())) {
                    Double aDouble = alertLevelScore.get(alertPoint.getAbnormalLevel());
                    // A level missing from alertLevelScore leaves health at 100, unlike COMPARION,
                    // NODATA and JOINT, which unbox the lookup directly.
                    if (null!=aDouble) {
                        metricHealth = aDouble;
                    }
                }
            }
            return metricHealth;
        }
    },

    /**
     * 空告警类型
     */
    NODATA(5,"空告警"){
        private OriginalMetadataMapper originalMetadataMapper;
        private AlertThreadPoolFactory alertThreadPoolFactory;
        private RedisUtil redisUtil;
        private KafkaTemplate<String, Object> kafkaTemplate;
        private AlertJudgeConfiguration alertJudgeConfiguration;
        private CaffeineRedisCache caffeineRedisCache;
        private CustomMetricUtils customMetricUtils;

        @Override
        public MonitorRuleQueryDataJob getQueryDataJob(MonitorRule monitorRule, long alertTime) {
            return new MonitorRuleQueryDataJob(monitorRule,alertTime, NODATA,monitorRule.getTargetNames(),alertThreadPoolFactory,redisUtil);
        }

        @Override
        public MonitorRuleJudgeJob getJudgeJob(long alertTime, List<OriginalMetricMetadata> originalMetricMetadataList, List<MetricMetadata> metricMetadataList, MonitorRule monitorRule, AlertThreadPoolFactory alertThreadPoolFactory) {
            // Reads the first metadata entry's interval, so metricMetadataList must not be empty.
            return new NoDataRuleJudgeJob(alertTime, originalMetricMetadataList, metricMetadataList, monitorRule, redisUtil, kafkaTemplate, alertJudgeConfiguration,metricMetadataList.get(0).getAggregationConfObject().getIntervalSeconds(),alertThreadPoolFactory,caffeineRedisCache,customMetricUtils);
        }


        @Override
        public OriginalMetricMetadataQuery getOriginalMetricMetadataQuery(List<MetricMetadata> metricMetadataList, MonitorRuleQueryDataJob job) {
            MetricMetadata metricMetadata = metricMetadataList.get(0);

            // The level list is checked before the query is built because getNoDataMetadataQuery
            // takes its window from the largest level value. An empty list would otherwise leave a
            // zero-length window.
            if (CollectionUtils.isEmpty(job.getMonitorRule().getMonitorCondition().getMonitorAlertLevelList())) {
                MonitorConfig monitorConfig = job.getMonitorRule().getMonitorConfig();
                // Fills a missing level list in place on the rule's own condition, so later
                // readers of this rule see the default too. The value is the window in seconds,
                // as the judge job reads it: 600 s gives 600.0.
                job.getMonitorRule().getMonitorCondition().setMonitorAlertLevelList(Lists.newArrayList(new MonitorAlertLevel(monitorConfig.getNoDataAlertLevel(), monitorConfig.getNoDataTimeWindowSeconds().doubleValue())));
            }
            // Uses the no-data window instead of the default one, so totalCount and the metric
            // interval do not set the start time here.
            OriginalMetricMetadataQuery query = MonitorRuleTypeEnum.getNoDataMetadataQuery(metricMetadata, job);
            return query;

        }

        @Override
        public List<OriginalMetricMetadata> listOriginalMetric(OriginalMetricMetadataQuery query) {
            // Reads the same raw per-dimension rows as THRESHOLD, but over the no-data window
            // built from the level values.
            return originalMetadataMapper.getOriginalMetricDimension(query);
        }


        @Override
        public MetricCondition parseCondition(String conditionStr) {
            return JSON.parseObject(conditionStr,MetricNoDataCondition.class);
        }

        @Override
        public void setService(  OriginalMetadataMapper originalMetadataMapper, AlertThreadPoolFactory alertThreadPoolFactory,
                                 RedisUtil redisUtil,  KafkaTemplate<String, Object> kafkaTemplate, TransferParam transferParam,
                                 AlertJudgeConfiguration alertJudgeConfiguration,  CaffeineRedisCache caffeineRedisCache, CustomMetricUtils customMetricUtils) {
            this.originalMetadataMapper = originalMetadataMapper;
            this.alertThreadPoolFactory = alertThreadPoolFactory;
            this.redisUtil = redisUtil;
            this.kafkaTemplate = kafkaTemplate;
            this.alertJudgeConfiguration = alertJudgeConfiguration;
            this.caffeineRedisCache = caffeineRedisCache;
            this.customMetricUtils = customMetricUtils;

        }
        @Override
        public List<DimensionData> getDimensionConditions(long queryDimensionStartTime, long queryDimensionEndTime, String modelId, String metricKey, DimensionConfig dimensionConfig) {
            List<DimensionData> dbList = originalMetadataMapper.getAllDimensionData(queryDimensionStartTime, queryDimensionEndTime,modelId,metricKey,null,dimensionConfig);
            return dbList;
        }

        @Override
        public double computeMetricHealth(List<AlertDataPoint>alertDataPointList, List<AlertDataPoint> pointList, Integer ruleType, Map<String, Double> alertLevelScore,MetricCondition condition) {
            double metricHealth = 100;
            if (CollectionUtils.isNotEmpty(alertDataPointList)) {
                //在告警等级最高的数据点里面取一个最新的数据点；
                AlertDataPoint alertPoint = alertDataPointList.get(0);
                if(null != alertPoint && StringUtils.isNotEmpty(alertPoint.getAbnormalLevel())){
                    // As in COMPARION, the score map must contain the first alert point's level,
                    // or unboxing the null lookup throws NullPointerException.
                    metricHealth = alertLevelScore.get(alertPoint.getAbnormalLevel());
                }
            }
            return metricHealth;
        }
    },

    /**
     * 联合告警规则
     */
    JOINT(6,"联合告警"){
        // JOINT holds the same helper fields as the other types, plus an interval field that it
        // passes to its judge job.
        private OriginalMetadataMapper originalMetadataMapper;
        private AlertThreadPoolFactory alertThreadPoolFactory;
        private RedisUtil redisUtil;
        private KafkaTemplate<String, Object> kafkaTemplate;
        private AlertJudgeConfiguration alertJudgeConfiguration;
        private long interval;
        private CaffeineRedisCache caffeineRedisCache;
        private CustomMetricUtils customMetricUtils;

        @Override
        public MonitorRuleQueryDataJob getQueryDataJob(MonitorRule monitorRule, long alertTime) {
            return new MonitorRuleQueryDataJob(monitorRule,alertTime, JOINT,monitorRule.getTargetNames(),alertThreadPoolFactory,redisUtil);
        }

        @Override
        public MonitorRuleJudgeJob getJudgeJob(long alertTime, List<OriginalMetricMetadata> originalMetricMetadataList, List<MetricMetadata> metricMetadataList, MonitorRule monitorRule, AlertThreadPoolFactory alertThreadPoolFactory) {
            return new JointAlertRuleJudgeJob(alertTime, originalMetricMetadataList, metricMetadataList,monitorRule, redisUtil, kafkaTemplate, alertJudgeConfiguration, interval,alertThreadPoolFactory,caffeineRedisCache,customMetricUtils);
        }

        @Override
        public OriginalMetricMetadataQuery getOriginalMetricMetadataQuery(List<MetricMetadata> metricMetadataList, MonitorRuleQueryDataJob job) {
            // JOINT builds no metadata query and lists no rows. Callers that reach these methods
            // for a JOINT rule get null back and must check for it.
            return null;
        }

        @Override
        public List<OriginalMetricMetadata> listOriginalMetric(OriginalMetricMetadataQuery query) {
            return null;
        }

        @Override
        public MetricCondition parseCondition(String conditionStr) {
            return JSON.parseObject(conditionStr,MetricJointRuleCondition.class);
        }

        @Override
        public void setService(OriginalMetadataMapper originalMetadataMapper, AlertThreadPoolFactory alertThreadPoolFactory,
                               RedisUtil redisUtil, KafkaTemplate<String, Object> kafkaTemplate,TransferParam transferParam,
                               AlertJudgeConfiguration alertJudgeConfiguration, CaffeineRedisCache caffeineRedisCache, CustomMetricUtils customMetricUtils) {
            this.originalMetadataMapper = originalMetadataMapper;
            this.alertThreadPoolFactory = alertThreadPoolFactory;
            this.redisUtil = redisUtil;
            this.kafkaTemplate = kafkaTemplate;
            this.alertJudgeConfiguration = alertJudgeConfiguration;
            this.caffeineRedisCache = caffeineRedisCache;
            this.customMetricUtils = customMetricUtils;

        }

        @Override
        public List<DimensionData> getDimensionConditions(long queryDimensionStartTime, long queryDimensionEndTime, String modelId, String metricKey, DimensionConfig dimensionConfig) {
            // Returns null rather than an empty list, so callers must check before iterating over
            // the result.
            return null;
        }

        @Override
        public double computeMetricHealth(List<AlertDataPoint>alertDataPointList, List<AlertDataPoint> pointList, Integer ruleType,Map<String, Double> alertLevelScore,MetricCondition condition) {
            double metricHealth = 100;
            if (CollectionUtils.isNotEmpty(alertDataPointList)) {
                //在告警等级最高的数据点里面取一个最新的数据点；
                AlertDataPoint alertPoint = alertDataPointList.get(0);
                if(null != alertPoint && StringUtils.isNotEmpty(alertPoint.getAbnormalLevel())){
                    metricHealth = alertLevelScore.get(alertPoint.getAbnormalLevel());
                }
            }
            return metricHealth;
        }
    };
    
   

    /**
     * 监控规则类型
     */
    private int type;
    /**
     * 监控规则描述
     */
    private String name;

    /**
     * 存储枚举的Map对象，初始化为不可变Map，防止被修改
     */
    private static final Map<Integer, MonitorRuleTypeEnum> valueMap = Collections.unmodifiableMap(initializeValueMap());

    /**
     * 获取规则告警评分查询Job
     */
    public abstract MonitorRuleQueryDataJob getQueryDataJob(MonitorRule monitorRule,long alertTime);
    /**
     * Builds the per-type judge job. The types that hand over an interval read it from
     * metricMetadataList, as getOriginalMetricMetadataQuery does, so no other rule's call changes it.
     */
    public abstract MonitorRuleJudgeJob getJudgeJob(long alertTime, List<OriginalMetricMetadata> originalMetricMetadataList, List<MetricMetadata> metricMetadataList, MonitorRule monitorRule,AlertThreadPoolFactory alertThreadPoolFactory);


    /**
     * 获取指标元数据查询参数
     * @param metricMetadataList
     */
    public abstract OriginalMetricMetadataQuery getOriginalMetricMetadataQuery(List<MetricMetadata> metricMetadataList,MonitorRuleQueryDataJob job);


    /**
     * 获取原始数据维度
     * @param query
     */
    public abstract List<OriginalMetricMetadata> listOriginalMetric( OriginalMetricMetadataQuery query);

    /**
     * 将 条件描述json转换为条件对象
     * @param conditionStr 条件描述Json
     * @return 条件对象
     */
    public abstract MetricCondition parseCondition(String conditionStr);

    /**
     *
     * @param metricMetadata 指标元数据
     * @param job 告警任务对象
     */
    private static OriginalMetricMetadataQuery getNoDataMetadataQuery(MetricMetadata metricMetadata, MonitorRuleQueryDataJob job) {
        // The window ends at the alert time and reaches back by the longest no-data window among
        // the levels, so a single query covers every level.
        long intervalSeconds = metricMetadata.getAggregationConfObject().getIntervalSeconds();
        String modelId = metricMetadata.getMetricModel();
        // 毫秒
        long endTime = job.getAlertTime();
        MetricCondition monitorCondition = job.getMonitorRule().getMonitorCondition();
        // Level values are seconds, and longValue truncates them before conversion: 90.7 becomes
        // 90000 ms. Null values are ignored, and if none remain the maximum is 0. Example: levels
        // 300 and 600 give maxMs 600000, so start = alertTime - 600000.
        Long maxMs = monitorCondition.getMonitorAlertLevelList().stream()
                        .filter(v -> v.getValue() != null).mapToLong(alertLevel ->
                        TimeUnit.SECONDS.toMillis(alertLevel.getValue().longValue())
        ).max().orElse(0L);

        // 开始时间 = 结束时间 - 各告警等级中最大的时间窗口（毫秒）
        long startTime = endTime -  maxMs;

        // The interval stays in seconds while the start and end times are in milliseconds.
        OriginalMetricMetadataQuery originalMetricMetadataQuery = new OriginalMetricMetadataQuery(modelId,
                startTime,endTime,intervalSeconds,metricMetadata.getMetricCode());
        // The dimension filter is copied only when the rule has one. Otherwise the query keeps the
        // value its constructor gave it.
        if (null!=job.getMonitorRule().getDimensionConfig()) {
            originalMetricMetadataQuery.setDimensionConfig(job.getMonitorRule().getDimensionConfig());
        }
        return originalMetricMetadataQuery;
    }

    /**
     *
     * @param metricMetadata 指标元数据
     * @param job 告警任务对象
     */
    private static OriginalMetricMetadataQuery getDefaultMetadataQuery(MetricMetadata metricMetadata, MonitorRuleQueryDataJob job) {
        // THRESHOLD, COMPARION, ALGORITHM and RELEVANT all use this default query. COMPARION and
        // RELEVANT then adjust it.
        MetricCondition metricCondition =job.getMonitorRule().getMonitorCondition();
        long intervalSeconds = metricMetadata.getAggregationConfObject().getIntervalSeconds();
        String modelId = metricMetadata.getMetricModel();
        // 毫秒
        long endTime = job.getAlertTime();
        long startTime = 0L;

        // A null or zero totalCount counts as a single interval. Example: a 60 s interval with
        // totalCount 5 gives start = end - 300000 ms, and with null it gives end - 60000 ms.
        Integer totalCount = metricCondition.getTotalCount();
        if(totalCount!=null && totalCount!=0){
            // 开始时间 = 结束时间 - intervalSeconds * totalCount * 1000
            startTime = endTime - intervalSeconds * totalCount *  1000L;
        }else{
            // 开始时间 = 结束时间 -  intervalSeconds * 1000
            startTime = endTime -  intervalSeconds * 1000L;
        }

        OriginalMetricMetadataQuery originalMetricMetadataQuery = new OriginalMetricMetadataQuery(modelId,startTime,
                endTime,intervalSeconds,metricMetadata.getMetricCode());
        if (null!=job.getMonitorRule().getDimensionConfig()) {
            originalMetricMetadataQuery.setDimensionConfig(job.getMonitorRule().getDimensionConfig());
        }
        return originalMetricMetadataQuery;
    }




    /**
     * Each constant implements this by copying the helpers into its own fields. Enum constants are
     * single instances, so the helpers from the most recent call are the ones every rule of that
     * type uses.
     */
    public abstract void setService(  OriginalMetadataMapper originalMetadataMapper,  AlertThreadPoolFactory alertThreadPoolFactory,
                   RedisUtil redisUtil, KafkaTemplate<String, Object> kafkaTemplate, TransferParam transferParam,
                                      AlertJudgeConfiguration alertJudgeConfiguration, CaffeineRedisCache caffeineRedisCache, CustomMetricUtils customMetricUtils);

    /**
     * 构造器
     * @param type 监控规则类型
     * @param name 监控规则描述
     */
    MonitorRuleTypeEnum(int type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * 重写toString方法 获取名称
     * @return 名称
     */
    @Override
    public String toString() {
        // toString returns the descriptive name, not the constant name, so valueOf(toString())
        // does not find the constant. Use name() or getType() for lookups.
        return this.name;
    }

    /**
     * 获取类别序号
     * @return 类别序号
     */
    public int getType() {
        // This number is the key of valueMap and the value getByType looks up.
        return this.type;
    }

    /**
     * 获取描述名称
     * @return 监控规则描述
     */
    public String getName() {
        return this.name;
    }

    /**
     * 初始化枚举值与枚举对象的Map对象
     * @return 枚举值与枚举对象的Map对象
     */
    private static Map<Integer, MonitorRuleTypeEnum> initializeValueMap() {
        // Runs during static initialisation, after all constants exist, because Java creates enum
        // constants before the other static fields. EnumSet.allOf therefore sees all six
        // constants, and their types 1 to 6 are distinct, so no entry overwrites another.
        Map<Integer, MonitorRuleTypeEnum> valueMap = new HashMap<>();
        for (MonitorRuleTypeEnum e : EnumSet.allOf(MonitorRuleTypeEnum.class)) {
            valueMap.put(e.getType(), e);
        }
        return valueMap;
    }

    /**
     * 根据枚举值取出枚举类型
     * @param type 枚举值
     * @return 枚举类型
     */
    public static MonitorRuleTypeEnum getByType(int type) {
        // Returns null for a number that has no constant, such as 0 or 7. Callers must check
        // before calling any method on the result.
        return MonitorRuleTypeEnum.valueMap.get(type);
    }


    /**
     * Constants that query pass the caller's time range, model id, metric key and dimension config
     * straight to the mapper.
     */
    public abstract List<DimensionData> getDimensionConditions(long queryDimensionStartTime, long queryDimensionEndTime, String modelId, String metricKey, DimensionConfig dimensionConfig);

    /**
     * The first list supplies the alert point that picks the metric key or level. The second
     * supplies the points that THRESHOLD and ALGORITHM average. Every implementation starts at 100
     * and returns it when there is nothing to score.
     */
    public abstract double computeMetricHealth(List<AlertDataPoint>alertDataPointList, List<AlertDataPoint> pointList, Integer ruleType, Map<String, Double> alertLevelScore,MetricCondition condition);

    /**
     * Spring creates this component and injects beans into its fields. Enum constants are not
     * Spring beans, so this component pushes the helpers into each of them.
     */
    @Component
    public static class ServiceInjector {
        @Autowired
        public OriginalMetadataMapper originalMetadataMapper;
        @Autowired
        private AlertThreadPoolFactory alertThreadPoolFactory;
        @Autowired
        private RedisUtil redisUtil;
        @Autowired
        private KafkaTemplate<String, Object> kafkaTemplate;

        @Autowired
        private AlertJudgeConfiguration alertJudgeConfiguration;

        /**
         * The algorithm threshold mapper and the task service do not reach setService directly.
         * They reach the constants only inside TransferParam.
         */
        @Autowired
        private AlgorithmThresholdMapper algorithmThresholdMapper;

        @Autowired
        private AlgorithmTaskService algorithmTaskService;

        @Autowired
        private CaffeineRedisCache caffeineRedisCache;
        @Autowired
        private CustomMetricUtils customMetricUtils;

        @PostConstruct
        public void setService() {
            for (MonitorRuleTypeEnum e : EnumSet.allOf(MonitorRuleTypeEnum.class)) {
                // Builds a new TransferParam for each constant from the configured batch size and
                // the two algorithm services.
                TransferParam transferParam = new TransferParam(  alertJudgeConfiguration.getBatchSize(),algorithmThresholdMapper,algorithmTaskService);

                e.setService(  originalMetadataMapper,  alertThreadPoolFactory,
                          redisUtil,  kafkaTemplate,  transferParam,
                          alertJudgeConfiguration,   caffeineRedisCache,   customMetricUtils);
            }

        }

    }


}
