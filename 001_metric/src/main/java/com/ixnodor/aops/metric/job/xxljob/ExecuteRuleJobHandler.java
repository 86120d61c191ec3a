/*
 * Runs one sharded pass of scheduled rule evaluation for a single granularity, which arrives as
 * the executor parameter. It loads the matching rules and passes them to the resource service's
 * scope check. It keeps only the rules that the weight-balanced split gives to this executor's
 * shard. It aligns the trigger time down to a granularity boundary and shifts that time for each
 * rule's delay. Joint rules also get their child rules' largest alert interval, metric ids and
 * largest delay written onto them first. Each kept rule is then handed to the alert thread pool as
 * a query-data task built by its rule-type enum.
 */
package com.ixnodor.aops.metric.job.xxljob;

import com.alibaba.fastjson.JSON;
import com.ixnodor.aops.metric.configuration.AlertJudgeConfiguration;
import com.ixnodor.aops.metric.constant.DeletedEnum;
import com.ixnodor.aops.metric.entity.MonitorRuleEntity;
import com.ixnodor.aops.metric.enums.AlgorithmEnum;
import com.ixnodor.aops.metric.enums.monitorrule.JointRuleConfigStatusEnum;
import com.ixnodor.aops.metric.enums.monitorrule.MonitorRuleTypeEnum;
import com.ixnodor.aops.metric.job.alertjudge.AlertThreadPoolFactory;
import com.ixnodor.aops.metric.mapper.mysql.MonitorRuleMapper;
import com.ixnodor.aops.metric.model.MonitorRuleParam;
import com.ixnodor.aops.metric.model.health.HealthStatus;
import com.ixnodor.aops.metric.model.monitorrule.MonitorConfig;
import com.ixnodor.aops.metric.model.monitorrule.MonitorJointRuleConfig;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRule;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricAlgorithmCondition;
import com.ixnodor.aops.metric.service.HealthService;
import com.ixnodor.aops.metric.service.ResourceService;
import com.ixnodor.aops.metric.util.AvgDistributionByWeightsUtil;
import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.ixnodor.aops.metric.util.LogUtils;
import com.ixnodor.aops.metric.util.RedisUtil;
import com.ixnodor.aops.metric.util.TimeIntervalUtils;
import com.google.common.collect.Lists;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.biz.model.TriggerParam;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.util.ShardingUtil;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import tk.mybatis.mapper.entity.Example;

/**
 * @Description: 定时执行规则
 */
@Component
public class ExecuteRuleJobHandler extends IJobHandler {

    private static final Logger log = LoggerFactory.getLogger(ExecuteRuleJobHandler.class);

    @Autowired
    private MonitorRuleMapper monitorRuleMapper;
    @Autowired
    private RedisUtil redisUtil;
    @Autowired
    private ResourceService resourceService;
    @Autowired
    private AlertThreadPoolFactory alertThreadPoolFactory;
    @Autowired
    private HealthService healthService;
    @Autowired
    private AlertJudgeConfiguration alertJudgeConfiguration;

    @Override
    public ReturnT<String> execute(TriggerParam triggerParam) {
        try {
            // Index and total come from the executor's sharding context for this trigger, so each
            // running executor gets a different index in the range 0 to total minus 1.
            ShardingUtil.ShardingVO shardingVO = ShardingUtil.getShardingVo();
            log.debug("sharding param：curr sharding num ={}，total sharding num ={}" , shardingVO.getIndex() , shardingVO.getTotal());
            // The same string is used as the rule filter and, below, as the interval that sets the
            // time alignment.
            String param = triggerParam.getExecutorParams();

            MonitorRuleParam monitorRuleParam = new MonitorRuleParam();
            monitorRuleParam.setGranularity(param);
            monitorRuleParam.setIsDeleted(DeletedEnum.not_delelted.getValue());
            // 查询规则配置状态正常的规则
            monitorRuleParam.setJointConfigStatus(JointRuleConfigStatusEnum.NORMAL.getValue());
            List<MonitorRule> monitorRules = monitorRuleMapper.listMonitorRule(monitorRuleParam);
            // With no rules the run ends here, so neither Redis nor the thread pool is touched.
            if (CollectionUtils.isEmpty(monitorRules)) {
                return ReturnT.SUCCESS;
            }

            // 过滤模型
            resourceService.judgeModelRuleRealScope(110L, null, monitorRules);

            // Sharding works on the list as it stands after the scope check, and it leaves out
            // stream-algorithm rules.
            List<MonitorRule> monitorRuleList = shardingData(monitorRules, shardingVO);
            Long triggerLastTime = triggerParam.getTriggerLastTime();
            // A trigger without a positive last trigger time falls back to the current clock.
            if (null == triggerLastTime || triggerLastTime <= 0) {
                triggerLastTime = System.currentTimeMillis();
            }

            log.debug("ExecuteRuleJobHandler task trigger time {},triggerParam is{},monitorRuleParam is {}, curTime is{}",
                new Object[] {triggerLastTime, triggerParam.toString(),
                    monitorRuleParam.toString(), System.currentTimeMillis()});

            // 根据granularity转化为秒
            long interval = TimeIntervalUtils.toSeconds(param);
            // The value is floored to a whole interval in milliseconds. For example, 125500 ms
            // with a 60-second interval gives 125 / 60 = 2, then 2 * 60 * 1000 = 120000. An
            // interval of 0 throws ArithmeticException, which lands in the catch below and fails
            // the run.
            long time = ((triggerLastTime / 1000) / interval) * interval * 1000;
            log.debug("ExecuteRuleJobHandler task trigger time {},triggerParam is{},monitorRuleParam is {}, curTime is{}",
                new Object[] {triggerLastTime, triggerParam.toString(),
                    monitorRuleParam.toString(), System.currentTimeMillis()});

            // Fetched once per run and looked up by model id for each rule below; a model with no
            // entry gives the rule a null health status.
            Map<String, HealthStatus> modelInactiveHealthMap = healthService.getModelInactiveHealthMap();

            ExecutorService executorService = alertThreadPoolFactory.getAlertRuleThreadPool();
            // The cast requires the factory's pool to be a ThreadPoolExecutor; any other type
            // throws ClassCastException before any rule is submitted.
            log.info("current threadPool thread size ={} maxSize={}" , ((ThreadPoolExecutor)executorService).getCorePoolSize() , ((ThreadPoolExecutor)executorService).getMaximumPoolSize());
            monitorRuleList.stream().forEach(e -> {
                MonitorConfig config = e.getMonitorConfig();
                // Every rule starts from the same aligned time, so one rule's adjustments do not
                // leak into the next.
                long realAlertTime = time;

                // Delay is in minutes. A delay of 2 moves an aligned time of 600000 back by 120000
                // to 480000.
                if (config.getDelay() > 0) {
                    // 根据规则时间进行调整
                    realAlertTime = time - (config.getDelay() * 60 * 1000L);
                }

                // Joint rules subtract the configured storage delay on top of their own delay.
                // getJointRuleIds then writes child-rule data onto the rule, which must happen
                // before the task is built from it.
                if (MonitorRuleTypeEnum.JOINT.getType() == e.getRuleType()) {
                    // 如果是是联合规则，需要将实际执行规则时间减去指标入库延时时间作为最终计算规则时间，再根据联合规则的监控对象实际配置的数据延时时间（若有多个则取最大的数据延时时间）进行计算
                    realAlertTime = realAlertTime - alertJudgeConfiguration.getJointRuleDataDelayTime();
                    // 拿到联合规则关联的子规则，并找出最大的子规则的告警周期以及子规则的指标id
                    getJointRuleIds(e);
                }

                log.info("curTime is {},alertTime is {}, time is {}, finalTime is {},realAlertTime is {},", System.currentTimeMillis(), realAlertTime, time, realAlertTime);

                MonitorRuleTypeEnum monitorRuleTypeEnum = MonitorRuleTypeEnum.getByType(e.getRuleType());
                // 设置规则关联模型的健康状态
                e.setHealthStatus(modelInactiveHealthMap.get(e.getModelId()));
                // Submission is asynchronous, so SUCCESS means every task was queued, not that any
                // finished; errors inside a task do not change this method's result.
                executorService.execute(monitorRuleTypeEnum.getQueryDataJob(e, realAlertTime));
            });
        } catch (Exception e) {
            // Any exception before or during submission returns FAIL, but tasks already queued
            // keep running.
            log.error("ExecuteRuleJobHandler error!!!!!", e);
            return ReturnT.FAIL;
        }
        return ReturnT.SUCCESS;
    }

    /**
     * 拿到联合规则关联的子规则，并找出最大的子规则的告警周期
     */
    private void getJointRuleIds(MonitorRule rule) {
        // Each entry of the joint rule's config refers to one child rule by id.
        List<MonitorJointRuleConfig> ruleValue = rule.getMonitorConfig().getRuleValue();
        List<Long> ruleIds = ruleValue.stream().map(MonitorJointRuleConfig::getRuleId).collect(Collectors.toList());
        Example example = new Example(MonitorRuleEntity.class);
        Example.Criteria criteria = example.createCriteria();
        // Child rules are matched by id with an IN condition, and only the five columns named next
        // are loaded.
        criteria.orIn("id", ruleIds);

        example.selectProperties("metricId");
        example.selectProperties("id");
        example.selectProperties("ruleType");
        example.selectProperties("alertInterval");
        example.selectProperties("config");
        List<MonitorRuleEntity> jointMonitorRuleList = monitorRuleMapper.selectByExample(example);

        // If no child rule is found, the max interval, metric ids and max delay are left unset on
        // the rule.
        if (CollectionUtils.isNotEmpty(jointMonitorRuleList)) {
            // 找出最大的子规则的告警周期
            // alertInterval - 告警周期(30s,1m)
            List<String> ruleAlertIntervalList = jointMonitorRuleList.stream().map(MonitorRuleEntity::getAlertInterval).collect(Collectors.toList());
            // Intervals are converted to milliseconds before comparing, so mixed units such as
            // seconds and minutes compare correctly.
            List<Long> ruleAlertIntervalToMilliSecondslList = ruleAlertIntervalList.stream().map(ruleAlertInterval -> TimeIntervalUtils.toMilliSeconds(ruleAlertInterval)).collect(Collectors
                .toList());
            // get() cannot fail here because the list comes from a non-empty query result.
            Long maxRuleAlertInterval = ruleAlertIntervalToMilliSecondslList.stream().reduce(Long::max).get();
            rule.setMaxRuleAlertInterval(maxRuleAlertInterval);

            // Metric ids follow the query's row order, one per child rule.
            List<Long> metricIds = jointMonitorRuleList.stream().map(MonitorRuleEntity::getMetricId).collect(Collectors.toList());
            rule.setMetricIds(metricIds);

            // 找出最大的数据延迟时间
            long maxDelayTime = 0;
            List<String> ruleConfigList = jointMonitorRuleList.stream().map(MonitorRuleEntity::getConfig).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(ruleConfigList)) {
                // Blank configs are skipped, and each remaining config is parsed as JSON into a
                // MonitorConfig.
                List<MonitorConfig> monitorConfigList = ruleConfigList.stream()
                    .filter(str -> StringUtils.isNotEmpty(str))
                    .map(config -> JSON.parseObject(config, MonitorConfig.class)).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(monitorConfigList)) {

                    // Only positive delays count. For example, child delays 0, 3 and 5 give a
                    // maximum of 5, which becomes 5 * 60 * 1000 = 300000 ms.
                    List<MonitorConfig> resultMonitorConfigList = monitorConfigList.stream().filter(monitorConfig -> monitorConfig.getDelay() > 0).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(resultMonitorConfigList) && CollectionUtils.isNotEmpty(resultMonitorConfigList)) {
                        MonitorConfig max = resultMonitorConfigList.stream().max(Comparator.comparing(MonitorConfig::getDelay)).get();
                        maxDelayTime = max.getDelay() * 60 * 1000L;
                    }
                }
            }

            // Stays 0 when no child rule has a positive delay.
            rule.setMaxDelayTime(maxDelayTime);
        }
    }

    /**
     * 此方法用于分片
     */
    private List<MonitorRule> shardingData(List<MonitorRule> monitorRuleList, ShardingUtil.ShardingVO shardingVO) {
        List<MonitorRule> monitorRuleResultList = Lists.newArrayList();
        try {
            if (CollectionUtils.isNotEmpty(monitorRuleList)) {
                List<AvgDistributionByWeightsUtil.WeightObject> weightObjectList = Lists.newArrayList();
                // Weights are read from the Redis hash "m_RULE_WEIGHTS", keyed by rule id as a
                // string. A rule with no entry, or an empty hash, gets weight 1.0.
                Map<Object, Object> ruleWeightMap = redisUtil.hmget("m_RULE_WEIGHTS");
                monitorRuleList.stream().forEach(monitorRule -> {
                    // 如果是流算法规则则不参与分片运算
                    boolean flag = true;
                    // Stream-algorithm rules never enter the weight list, so they land in no shard
                    // and are dropped from this batch run. The cast assumes every algorithm rule
                    // carries a MetricAlgorithmCondition.
                    if (MonitorRuleTypeEnum.ALGORITHM.getType() ==  monitorRule.getRuleType()) {
                        MetricAlgorithmCondition metricAlgorithmCondition = (MetricAlgorithmCondition) monitorRule.getMonitorCondition();
                        if (AlgorithmEnum.isStreamAlgorithmJudge(metricAlgorithmCondition.getAlgorithmEnglishName())) {
                            flag = false;
                        }
                    }
                    if (flag) {
                        Double weight = 1.0;
                        if (MapUtils.isNotEmpty(ruleWeightMap)) {
                            Object weightObj = ruleWeightMap.get(monitorRule.getId().toString());
                            if (null != weightObj) {
                                weight = Double.valueOf(weightObj.toString());
                            }
                        }
                        weightObjectList.add(new AvgDistributionByWeightsUtil.WeightObject(monitorRule.getId(), weight));
                    }
                });

                // Rules are spread across exactly total buckets by weight, and the current index
                // then selects this executor's bucket.
                List<List<AvgDistributionByWeightsUtil.WeightObject>> weightObjectsList = AvgDistributionByWeightsUtil.avgDistributionByWeights(weightObjectList, shardingVO.getTotal());

                List<AvgDistributionByWeightsUtil.WeightObject> weightObjects = weightObjectsList.get(shardingVO.getIndex());
                List<Object> keys = weightObjects.stream().map(AvgDistributionByWeightsUtil.WeightObject::getKey).collect(Collectors.toList());

                monitorRuleList.stream().forEach(monitorRule -> {
                    // Keys are the same Long ids that were passed in, so equals matches them. The
                    // result keeps the order of the original rule list.
                    if (keys.contains(monitorRule.getId())) {
                        monitorRuleResultList.add(monitorRule);
                    }
                });
            }
            return monitorRuleResultList;
        } catch (Exception e) {
            // Logs the rule list and shard info, then rethrows so that execute's catch returns
            // FAIL.
            log.error("ExecuteRuleJobHandler shardingData fail, error is {}, monitorRuleList is {}, shardingVO is {}", new Object[] {LogUtils.getLogException(e), JsonMapperUtils.toJSONString(monitorRuleList), JsonMapperUtils.toJSONString(shardingVO)});
            throw e;
        }
    }

}
