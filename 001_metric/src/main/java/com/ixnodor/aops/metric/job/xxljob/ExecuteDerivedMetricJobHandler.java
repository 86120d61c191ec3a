/*
 * Scheduled job that computes derived metrics for one trigger interval. When the compute type is
 * SCHEDULED_SQL, execute resolves the trigger time and loads this shard's derived-metric
 * definitions for the interval named in the executor params. If the scheduler gives no trigger
 * time, the current time is floored to that interval. addExecuteDerivedMetricJob turns each
 * definition into a DerivedMetricParam, choosing the raw or aggregated source table and copying
 * fields from its single, delta or compound aggregation config. It then schedules a
 * DerivedMetricComputeTask on the shared scheduled executor after the metric's allowed lateness,
 * passing in the mappers, range limits, Kafka template and topics held here.
 */
package com.ixnodor.aops.metric.job.xxljob;

import com.ixnodor.aops.metric.common.ExecutorThreadPool;
import com.ixnodor.aops.metric.entity.Metadata;
import com.ixnodor.aops.metric.enums.DerivedMetricComputeTypeEnum;
import com.ixnodor.aops.metric.enums.MetricTypeEnum;
import com.ixnodor.aops.metric.enums.TimeEnum;
import com.ixnodor.aops.metric.job.derviedMetricCompute.DerivedMetricComputeTask;
import com.ixnodor.aops.metric.mapper.clickhouse.CallChainAggregationMetricDataMapper;
import com.ixnodor.aops.metric.mapper.clickhouse.OriginalMetadataMapper;
import com.ixnodor.aops.metric.mapper.mysql.CallChainTypologyMapper;
import com.ixnodor.aops.metric.mapper.mysql.MetadataMapper;
import com.ixnodor.aops.metric.model.AggregationConfCompoundMetric;
import com.ixnodor.aops.metric.model.AggregationConfDeltaMetric;
import com.ixnodor.aops.metric.model.AggregationConfObject;
import com.ixnodor.aops.metric.model.AggregationConfSingleMetric;
import com.ixnodor.aops.metric.model.DerivedMetricParam;
import com.ixnodor.aops.metric.model.MetricMetadata;
import com.ixnodor.aops.metric.model.PrimaryKey;
import com.ixnodor.aops.metric.service.ResourceService;
import com.ixnodor.aops.metric.util.TimeIntervalUtils;
import com.google.common.collect.Lists;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.biz.model.TriggerParam;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.util.ShardingUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Component;

/**
 * @description:
 *  定时计算 模型自定义指标
 **/
@Component
@RefreshScope
public class ExecuteDerivedMetricJobHandler extends IJobHandler {
    private static final Logger log = LoggerFactory.getLogger(ExecuteDerivedMetricJobHandler.class);

    /**
     * Only the value SCHEDULED_SQL makes execute do any work; any other value returns SUCCESS
     * without loading metrics. The class is refresh-scoped, so these values can change on a
     * configuration refresh.
     */
    @Value("${derivedMetric.computeTask.derivedMetricComputeType:SCHEDULED_SQL}")
    private String derivedMetricComputeType;

    /**
     * Passed unchanged into every compute task, as are the per-aggregation maximum range below
     * (default 86400000 ms, one day) and the two Kafka topics.
     */
    @Value("${derivedMetric.computeTask.metricTimeRangeDay:7}")
    private long metricTimeRangeDay;

    @Value("${derivedMetric.computeTask.eachAggMaxTimeRange:86400000}")
    private long eachAggMaxTimeRangeMs;

    @Autowired
    private MetadataMapper metadataMapper;

    @Autowired
    private OriginalMetadataMapper originalMetadataMapper;

    @Autowired
    private ExecutorThreadPool executorThreadPool;

    @Autowired
    private CallChainAggregationMetricDataMapper callChainAggregationMetricDataMapper;

    @Autowired
    private CallChainTypologyMapper callChainTypologyMapper;

    @Autowired
    private ResourceService resourceService;

    @Autowired
    protected KafkaTemplate<String, Object> kafkaTemplate;

    @Value("${kafka.message.derivedMetric.topic:derived_metric_topic}")
    protected  String derivedMetricTopic;

    @Value("${kafka.message.callChainDerivedMetric.topic:call_chain_derived_metric_topic}")
    protected  String callChainDerivedMetricTopic;

    /**
     * Compared with each metric's data source table to choose between raw-table reads (table type
     * 1) and aggregated-table reads (table type 2).
     */
    @Value("${spring.datasource.hikari.clickhouse.monitor.metric-table:monitor_original_metric_data}")
    private String originalMetricTable;

    @Value("${cmdb.metricScene:METRIC_SCENE}")
    private String metricScene;

    @Override
    public ReturnT<String> execute(TriggerParam triggerParam) throws Exception {
        try {
            log.debug("ExecuteDerivedMetricJobHandler execute triggerParam : {}", triggerParam);

            // The sharding total and index are passed to the metadata query, so each executor
            // loads only its own share of derived metrics.
            ShardingUtil.ShardingVO shardingVO = ShardingUtil.getShardingVo();
            log.debug("sharding param：curr sharding num ={}，total sharding num ={}", shardingVO.getIndex(), shardingVO.getTotal());
            if (DerivedMetricComputeTypeEnum.SCHEDULED_SQL.name().equals(derivedMetricComputeType)) {
                //获取该间隔值下的 衍生指标定义
                String param = triggerParam.getExecutorParams();

                // The executor param is the interval text used by both the query and the
                // alignment. With no last trigger time (0), the current time is floored to that
                // interval; for example, 60000 ms with now at 1000123456 gives 16668 × 60000 =
                // 1000080000.
                long time = triggerParam.getTriggerLastTime();
                if(time == 0) {
                    long intervalMs = TimeIntervalUtils.toMilliSeconds(param);
                    time = System.currentTimeMillis() / intervalMs * intervalMs;
                    log.debug("ExecuteDerivedMetricJobHandler triggerLastTime is 0, time is {}", time);
                }
                // An empty result makes addExecuteDerivedMetricJob do nothing.
                List<Metadata> derivedMetricByInterval = metadataMapper.getDerivedMetricByIntervalAndShard(param, shardingVO.getTotal(), shardingVO.getIndex());
                log.debug("ExecuteDerivedMetricJobHandler execute derivedMetricByInterval : {}", derivedMetricByInterval);
                addExecuteDerivedMetricJob(derivedMetricByInterval, time);
            }
        } catch (Exception e) {
            // Any exception while reading the trigger, aligning the time or loading metadata ends
            // the run with FAIL. Failures inside the per-metric loop are caught there and never
            // reach this point.
            log.error("ExecuteDerivedMetricJobHandler error!!!!!", e);
            return ReturnT.FAIL;
        }
        return ReturnT.SUCCESS;
    }

    /**
     * The loop itself is sequential; the computing happens later on the shared scheduled executor.
     * The time argument becomes each task's trigger time. Null or empty input schedules nothing.
     */
    public void addExecuteDerivedMetricJob(List<Metadata> derivedMetricByInterval, Long time) {
        if(CollectionUtils.isNotEmpty(derivedMetricByInterval)) {
            //并行拉取不同自定义指标数据
            derivedMetricByInterval.forEach(d -> {
                // Each metric has its own try, so a bad definition is logged and skipped while the
                // rest are still scheduled. Examples are a mismatched config type, an empty data
                // source list or an unknown time unit.
                try {
                    //  以下信息在DerivedMetricParam 中覆盖
                    MetricMetadata metricMetadata = new MetricMetadata();
                    // Properties with matching names are copied from the entity into
                    // MetricMetadata, which then supplies the aggregation config and most of the
                    // fields set on the param.
                    BeanUtils.copyProperties(d, metricMetadata);
                    AggregationConfObject aggregationConfObject = metricMetadata.getAggregationConfObject();

                    DerivedMetricParam derivedMetricParam = new DerivedMetricParam();

                    // 赋予 Metric id
                    derivedMetricParam.setId(d.getId());

                    derivedMetricParam.setTriggerLastTime(time);

                    // 设置原始表获取数据信息
                    derivedMetricParam.setMetricCode(d.getMetricCode());
                    // With no data source table, or with the configured raw table, the metric uses
                    // type 1 and reads the raw table. Any other table means type 2, an aggregated
                    // table whose dimension keys come from the first data source's primary keys.
                    if (StringUtils.isNotEmpty(d.getDataSourceTable())) {
                        // 指定了拉取数据的表
                        derivedMetricParam.setMonitorMetricOriginTable(metricMetadata.getDataSourceTable());
                        if (metricMetadata.getDataSourceTable().equals(originalMetricTable)) {
                            //拉取原始表数据
                            derivedMetricParam.setTableType(1);
                            derivedMetricParam.setMonitorMetricOriginTable(originalMetricTable);
                        } else {
                            //拉取聚合表数据
                            derivedMetricParam.setTableType(2);

                            // 获取主键列表
                            List<PrimaryKey> primaryKeys = d.getDataSources().get(0).getPrimaryKeys();
                            List<String> primaryKeyList = Lists.newArrayList();
                            for (int i = 0; i < primaryKeys.size(); i++) {
                                String mappingKey = primaryKeys.get(i).getMappingKey();
                                // Only keys starting with metric_tags become dimension keys, and
                                // other keys are ignored. substring(12) drops the first 12
                                // characters: the 11-character prefix plus the single character
                                // after it.
                                if (mappingKey.startsWith("metric_tags")) {
                                    String dimensionKey = mappingKey.substring(12);
                                    primaryKeyList.add(dimensionKey);
                                }
                            }
                            derivedMetricParam.setPrimaryKeys(primaryKeyList);
                        }
                    } else {
                        //拉取原始表数据
                        derivedMetricParam.setTableType(1);
                        derivedMetricParam.setMonitorMetricOriginTable(originalMetricTable);
                    }

                    // The config interval is in seconds and the param stores milliseconds, so 300
                    // s becomes 300000 ms.
                    derivedMetricParam.setIntervalMs(aggregationConfObject.getIntervalSeconds() * 1000L);

                    derivedMetricParam.setMetricName(metricMetadata.getMetricName());
                    derivedMetricParam.setTargetModel(metricMetadata.getMetricModel());
                    derivedMetricParam.setTargetNames(metricMetadata.getTargetNames());
                    derivedMetricParam.setMetricType(metricMetadata.getMetricType());

                    derivedMetricParam.setDimensionConfig(metricMetadata.getDimensionConfig());

                    // Stays 0 when the metric type matches none of the three types below, so that
                    // task is scheduled with no delay.
                    long allowedLatenessSeconds = 0;

                    // 单一
                    if (MetricTypeEnum.SINGLE_METRIC.getValue() == (metricMetadata.getMetricType())) {
                        AggregationConfSingleMetric aggregationConfSingleMetric = (AggregationConfSingleMetric) aggregationConfObject;
                        allowedLatenessSeconds = TimeEnum.valueOf(aggregationConfSingleMetric.getTimeUnit()).toSeconds(aggregationConfSingleMetric.getAllowedLateness());

                        //单指标需要
                        derivedMetricParam.setMetricKey(aggregationConfSingleMetric.getMetricCode());
                        derivedMetricParam.setMetricName(metricMetadata.getMetricName());
                        derivedMetricParam.setAggFunction(aggregationConfSingleMetric.getAggFunction());
                        derivedMetricParam.setTargetModel(metricMetadata.getMetricModel());
                        derivedMetricParam.setTargetNames(metricMetadata.getTargetNames());
                        derivedMetricParam.setMetricType(metricMetadata.getMetricType());
                    }
                    // 增量计算
                    if (MetricTypeEnum.DELTA_METRIC.getValue() == (metricMetadata.getMetricType())) {
                        AggregationConfDeltaMetric aggregationConfDeltaMetric = (AggregationConfDeltaMetric) aggregationConfObject;
                        allowedLatenessSeconds = TimeEnum.valueOf(aggregationConfDeltaMetric.getTimeUnit()).toSeconds(aggregationConfDeltaMetric.getAllowedLateness());

                        //单指标需要
                        derivedMetricParam.setMetricKey(aggregationConfDeltaMetric.getMetricCode());
                        derivedMetricParam.setMetricName(metricMetadata.getMetricName());
                        derivedMetricParam.setTargetModel(metricMetadata.getMetricModel());
                        derivedMetricParam.setTargetNames(metricMetadata.getTargetNames());
                        derivedMetricParam.setMetricType(metricMetadata.getMetricType());
                    }
                    // 混合
                    if (MetricTypeEnum.COMPOUND_METRIC.getValue() == (metricMetadata.getMetricType())) {
                        AggregationConfCompoundMetric aggregationConfCompoundMetric = (AggregationConfCompoundMetric) aggregationConfObject;
                        allowedLatenessSeconds = TimeEnum.valueOf(aggregationConfCompoundMetric.getTimeUnit()).toSeconds(aggregationConfCompoundMetric.getAllowedLateness());
                        //混合指标
                        derivedMetricParam.setComputeFormula(aggregationConfCompoundMetric.getComputeFormula());
                        derivedMetricParam.setMetrics(aggregationConfCompoundMetric.getMetrics());
                    }
                    // The task starts allowedLatenessSeconds after it is scheduled. It gets its
                    // own param object plus the mappers, Kafka template and topics held by this
                    // handler.
                    log.debug("ExecuteDerivedMetricJobHandler addExecuteDerivedMetricJob allowedLatenessSeconds is {}", allowedLatenessSeconds);
                    // 延迟 allowedLatenessSeconds 秒后执行计算任务
                    executorThreadPool.getScheduledExecutorService().schedule(new DerivedMetricComputeTask(derivedMetricParam, metadataMapper,
                            originalMetadataMapper, metricTimeRangeDay, eachAggMaxTimeRangeMs, callChainAggregationMetricDataMapper, kafkaTemplate, derivedMetricTopic, callChainDerivedMetricTopic),
                            allowedLatenessSeconds, TimeUnit.SECONDS);
                } catch (Exception e) {
                    // Logged per metric only. The remaining definitions are still scheduled, and
                    // execute still returns SUCCESS.
                    log.error("addExecuteDerivedMetricJob fail, error is {}", e);
                }
            });
        }
    }


}
