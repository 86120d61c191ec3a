/*
 * Scheduled job that starts health computation for monitored models. execute first aligns the
 * trigger time to the interval after subtracting a configured offset. It loads undeleted metrics
 * above the NORMAL level, plus rules from getActiveMonitorRuleList that have a model id and a
 * metric interval, and groups both by model. getCurrentNodeModelMetadataShardMap splits the models
 * across executor shards using weights read from Redis. For each model in this shard that has
 * rules, execute sizes a history window, reads minute-level health rows, builds a target name to
 * id map and submits a HealthComputeTask to the health executor.
 */
package com.ixnodor.aops.metric.job.xxljob;

import com.ixnodor.aops.metric.common.HealthExecutorThreadPool;
import com.ixnodor.aops.metric.configuration.HealthConfig;
import com.ixnodor.aops.metric.constant.DeletedEnum;
import com.ixnodor.aops.metric.entity.Metadata;
import com.ixnodor.aops.metric.enums.MetricLevelEnum;
import com.ixnodor.aops.metric.job.healthcompute.HealthComputeTask;
import com.ixnodor.aops.metric.mapper.clickhouse.HealthMessageMapper;
import com.ixnodor.aops.metric.mapper.mysql.MetadataMapper;
import com.ixnodor.aops.metric.mapper.mysql.MonitorRuleMapper;
import com.ixnodor.aops.metric.model.Target;
import com.ixnodor.aops.metric.model.health.MetricHealth;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRule;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleInfo;
import com.ixnodor.aops.metric.service.ResourceService;
import com.ixnodor.aops.metric.util.AvgDistributionByWeightsUtil;
import com.ixnodor.aops.metric.util.CustomMetricUtils;
import com.ixnodor.aops.metric.util.RedisUtil;
import com.ixnodor.aops.metric.util.TimeIntervalUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.biz.model.TriggerParam;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.util.ShardingUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Component;

import tk.mybatis.mapper.entity.Example;

/**
 * @description:
 *  定时计算 指标健康度
 **/
@Component
@RefreshScope
public class ExecuteHealthComputeHandler extends IJobHandler {

    private static final Logger log = LoggerFactory.getLogger(ExecuteHealthComputeHandler.class);

    @Autowired
    protected KafkaTemplate<String, Object> kafkaTemplate;

    @Autowired
    private HealthConfig healthConfig;

    @Autowired
    private MetadataMapper metadataMapper;

    @Autowired
    private HealthExecutorThreadPool healthExecutorThreadPool;

    @Autowired
    private RedisUtil redisUtil;

    @Autowired
    private MonitorRuleMapper monitorRuleMapper;

    @Autowired
    private HealthMessageMapper healthMessageMapper;

    @Autowired
    private CustomMetricUtils customMetricUtils;

    @Autowired
    private ResourceService resourceService;

    @Override
    public ReturnT<String> execute(TriggerParam triggerParam) {
        try {
            // The sharding total and index decide which models this executor handles; see
            // getCurrentNodeModelMetadataShardMap.
            ShardingUtil.ShardingVO shardingVO = ShardingUtil.getShardingVo();
            log.debug("sharding param：curr sharding num ={}，total sharding num ={}", shardingVO.getIndex(), shardingVO.getTotal());
            String param = triggerParam.getExecutorParams();
            long time = triggerParam.getTriggerLastTime();
            log.debug("ExecuteRuleJobHandler task trigger time {}", time);
            // Without a last trigger time, the current time is floored to the interval in
            // milliseconds, as in the derived-metric job.
            if(time == 0) {
                long intervalMs = TimeIntervalUtils.toMilliSeconds(param);
                time = System.currentTimeMillis() / intervalMs * intervalMs;
                log.debug("ExecuteHealthComputeHandler triggerLastTime is 0, time is {}", time);
            }
            // 减去偏移量后按周期对齐时间
            long interval = TimeIntervalUtils.toSeconds(param);
            // The offset is subtracted in milliseconds, and the result is floored to a whole
            // interval in seconds and turned back into milliseconds. For example, time 1000080000,
            // offset 30000 and interval 300 s give 1000050 / 300 = 3333, so 3333 × 300 × 1000 =
            // 999900000.
            time = (time - healthConfig.getComputeHealthTimeOffset()) / 1000 / interval * interval * 1000;

            Example metricExample = new Example(Metadata.class);
            Example.Criteria metricCriteria = metricExample.createCriteria();
            // 指标是否删除
            metricCriteria.andEqualTo("isDeleted", DeletedEnum.not_delelted.getValue());
            // 指标 是否 为 正常分类
            metricCriteria.andGreaterThan("metricType", MetricLevelEnum.NORMAL.getValue());
            // 获取指标
            List<Metadata> metadata = metadataMapper.selectByExample(metricExample);
            // 获取所有打开 监控 规则、未删除的
            Map<String, Object> ruleParamMap = Maps.newHashMap();
            // 规则 是否删除
            ruleParamMap.put("isDeleted", DeletedEnum.not_delelted.getValue());
            // 规则 是否打开
            List<MonitorRuleInfo> monitorRuleEntities = monitorRuleMapper.getActiveMonitorRuleList(ruleParamMap);
            // Rules without a model id are dropped because groupingBy throws NullPointerException
            // on a null key; rules without a metric interval (joint rules) because the interval is
            // parsed below.
            monitorRuleEntities = monitorRuleEntities.stream()
                    .filter(monitorRuleInfo -> ObjectUtils.isNotEmpty(monitorRuleInfo.getModelId())
                            && ObjectUtils.isNotEmpty(monitorRuleInfo.getMetricInterval()))
                    .collect(Collectors.toList());

            // 将规则按模型 group by
            Map<String, List<MonitorRuleInfo>> modelRuleMap = monitorRuleEntities.stream()
                    .collect(Collectors.groupingBy(MonitorRule::getModelId));
            // 将指标按模型 group by，并按照 节点 进行分类
            Map<String, List<Metadata>> modelMetadataMap = metadata.stream()
                    .collect(Collectors.groupingBy(Metadata::getMetricModel));
            // 对模型 进行节点分布任务，每个节点获取所属节点任务
            Map<String, List<Metadata>> currentNodeModelMetadataShardMap = getCurrentNodeModelMetadataShardMap(modelMetadataMap, shardingVO);
            // modelID --> <targetName -> targetId>
            Map<String, Map<String, String>> modelTargetCiMap = Maps.newHashMap();
            // 遍历当前节点任务
            for(Map.Entry<String, List<Metadata>> entry : currentNodeModelMetadataShardMap.entrySet()) {
                // 指标间隔最大值
                long maxMetricIntervalMs = entry.getValue().stream().mapToLong(
                        m -> TimeIntervalUtils.toMilliSeconds(m.getMetricInterval()))
                        .filter(m -> m >= 0).max().orElse(0L);
                // 告警规则 间隔最大值 + 延迟最大值
                List<MonitorRuleInfo> monitorRuleInfos = modelRuleMap.get(entry.getKey());
                // Models that have metrics but no rule get no health task.
                if(CollectionUtils.isEmpty(monitorRuleInfos)){
                    continue;
                }
                // Each rule needs history covering its delay (minutes, turned into milliseconds)
                // plus its metric interval. The largest such span over the model's rules is kept.
                long maxRuleIntervalMs = monitorRuleInfos.stream().mapToLong(
                        r -> (TimeUnit.MINUTES.toMillis(r.getMonitorConfig().getDelay())
                                + TimeIntervalUtils.toMilliSeconds(r.getMetricInterval()))
                        ).filter(m -> m >= 0).max().orElse(0L);
                // 取历史数据 开始值 ，取大间隔
                long startTime = time - healthConfig.getQueryOriginalIntervalSize() * maxMetricIntervalMs;
                // The window start uses the larger of two spans: the configured interval count ×
                // the largest metric interval, and the largest rule span. For example, count 5
                // with 60000 ms gives 300000 ms, but a rule with a 2 min delay and a 5 min
                // interval needs 420000 ms, so startTime = time - 420000.
                if(healthConfig.getQueryOriginalIntervalSize() * maxMetricIntervalMs < maxRuleIntervalMs){
                    startTime = time - maxRuleIntervalMs;
                }
                // 获取分钟级历史指标健康数据
                List<MetricHealth> minMetricHealthList = healthMessageMapper
                        .getMinMetricHealthList(entry.getKey(), startTime, time);

                // 获取目标 CI-ID-NAME 映射
                Map<String, String> targetCiMap = modelTargetCiMap.get(entry.getKey());
                // The target name to id map is fetched from the resource service and kept in the
                // per-run map. toMap throws if two targets share a name, which ends the run with
                // FAIL.
                if(MapUtils.isEmpty(targetCiMap)){
                    List<Target> modelCISummaryList = resourceService.getModelCISummaryList(entry.getKey());
                    targetCiMap = modelCISummaryList.stream().collect(Collectors.toMap(
                            Target::getTargetName, Target::getTargetId));
                    modelTargetCiMap.put(entry.getKey(), targetCiMap);
                }

                // 生产消息
                healthExecutorThreadPool.getHealthExecutorService().execute(new HealthComputeTask(
                        entry.getKey(),
                        minMetricHealthList,
                        entry.getValue(),
                        monitorRuleInfos, kafkaTemplate, healthConfig, time, targetCiMap, customMetricUtils));
            }
        } catch (Exception e) {
            // Any exception in loading, grouping, sharding or building tasks ends the run with
            // FAIL. Tasks already handed to the executor keep running.
            log.error("ExecuteHealthComputeHandler error!!!!! ", e);
            return ReturnT.FAIL;
        }
        return ReturnT.SUCCESS;
    }

    /**
     * 按照分片参数，分配模型到不同节点
     */
    private Map<String, List<Metadata>> getCurrentNodeModelMetadataShardMap(Map<String, List<Metadata>> modelMetadataMap, ShardingUtil.ShardingVO shardingVO) {
        // Each model gets a weight: 1 by default, or the value stored for it in the Redis hash
        // m_MODEL_WEIGHTS. The weighted list is split over the shard total, and this executor
        // takes the group at its shard index, mapped back to each model's metric list.
        Map<String, List<Metadata>> modelMetadataMapResult = Maps.newHashMap();
        List<AvgDistributionByWeightsUtil.WeightObject> weightObjectList = Lists.newArrayList();
        Map<Object, Object> modelWeightMap = redisUtil.hmget("m_MODEL_WEIGHTS");
        for (String key : modelMetadataMap.keySet()) {
            Double weight = 1d;
            if (MapUtils.isNotEmpty(modelWeightMap)) {
                Object weightObj = modelWeightMap.get(key);
                if (null != weightObj) {
                    // Stored weights are parsed from their string form, so a non-numeric value
                    // throws NumberFormatException and fails the run.
                    weight = Double.valueOf(weightObj.toString());
                }
            }
            weightObjectList.add(new AvgDistributionByWeightsUtil.WeightObject(key, weight));
        }
        List<List<AvgDistributionByWeightsUtil.WeightObject>> weightObjectsList = AvgDistributionByWeightsUtil.avgDistributionByWeights(weightObjectList, shardingVO.getTotal());

        // get throws if the distribution returns fewer groups than this shard index requires.
        List<AvgDistributionByWeightsUtil.WeightObject> weightObjects = weightObjectsList.get(shardingVO.getIndex());
        weightObjects.stream().forEach(weightObject ->{
            // Keys are turned back into model strings, each paired with that model's metric list
            // from the grouped map.
            modelMetadataMapResult.put(weightObject.getKey().toString(), modelMetadataMap.get(weightObject.getKey()));
        });
        return modelMetadataMapResult;
    }



}
