/*
 * Runs one evaluation of a monitor rule at a given alert time. It loads the rule's metric
 * metadata, decides which targets (dimensions) the rule covers, fetches the raw metric rows, and
 * records a weight in Redis and a count meter. It then builds a rule-type-specific
 * MonitorRuleJudgeJob and runs it on the current thread. The rule type enum drives both query
 * building and judge choice, and it receives this job so it can read its fields. run replaces
 * targetNames, so an instance's state differs before and after run.
 */
package com.ixnodor.aops.metric.job.monitor;

import com.ixnodor.aops.metric.common.MetricBeanFactory;
import com.ixnodor.aops.metric.entity.OriginalMetricMetadata;
import com.ixnodor.aops.metric.entity.OriginalMetricMetadataQuery;
import com.ixnodor.aops.metric.enums.AlgorithmEnum;
import com.ixnodor.aops.metric.enums.ScopeEnum;
import com.ixnodor.aops.metric.enums.monitorrule.MonitorRuleTypeEnum;
import com.ixnodor.aops.metric.job.alertjudge.AlertThreadPoolFactory;
import com.ixnodor.aops.metric.job.alertjudge.MonitorRuleJudgeJob;
import com.ixnodor.aops.metric.model.MetricMetadata;
import com.ixnodor.aops.metric.model.custommetric.CustomMeticParam;
import com.ixnodor.aops.metric.model.custommetric.CustomMetricTagHelp;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRule;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricRelevantCondition;
import com.ixnodor.aops.metric.service.MetadataService;
import com.ixnodor.aops.metric.service.impl.MetadataServiceImpl;
import com.ixnodor.aops.metric.util.CustomMetricUtils;
import com.ixnodor.aops.metric.util.RedisUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class MonitorRuleQueryDataJob implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(MonitorRuleQueryDataJob.class);
    /**
     * 报警规则
     */
    protected MonitorRule monitorRule;

    /**
     * Not used by this job itself; it is passed on unchanged to the judge job that run creates.
     */
    private AlertThreadPoolFactory alertThreadPoolFactory;

    /**
     * 报警时间
     */
    protected long alertTime;

    /**
     * 维度列表
     */
    protected List<String> targetNames;

    /**
     * 规则类型
     */
    protected MonitorRuleTypeEnum monitorRuleTypeEnum;

    /**
     * 规则算法
     */
    protected AlgorithmEnum algorithmEnum;

    /**
     * 指标元数据服务
     */
    protected MetadataService metadataService;


    /**
     * customMetricUtils is used only by metricRegistry to emit the processed-record meter, and
     * redisUtil only to store the per-rule data weight.
     */
    protected CustomMetricUtils customMetricUtils;
    protected RedisUtil redisUtil;


    /**
     * Both services come from MetricBeanFactory here, so that factory must be ready before a job
     * is built; algorithmEnum is not set here and stays null unless the generated setter is
     * called.
     */
    public MonitorRuleQueryDataJob(MonitorRule monitorRule, long alertTime, MonitorRuleTypeEnum monitorRuleTypeEnum, List<String> targetNames, AlertThreadPoolFactory alertThreadPoolFactory, RedisUtil redisUtil) {
        this.monitorRule = monitorRule;
        this.alertTime = alertTime;
        this.monitorRuleTypeEnum = monitorRuleTypeEnum;
        this.targetNames = targetNames;
        // The cast means the MetadataService bean must be a MetadataServiceImpl, otherwise a
        // ClassCastException leaves this constructor, outside run's try block.
        this.metadataService = (MetadataServiceImpl) MetricBeanFactory.getBean(MetadataService.class);
        this.customMetricUtils = (CustomMetricUtils)MetricBeanFactory.getBean(CustomMetricUtils.class);
        this.alertThreadPoolFactory = alertThreadPoolFactory;
        this.redisUtil = redisUtil;
    }

    @Override
    public void run() {
        // Every exception below, including a failed cast of the monitor condition, is logged and
        // swallowed, so an executor running this job never sees a failure.
        try {
            // 校验规则是否为空
            if (null == this.monitorRule) {
                log.error("MonitorRuleQueryDataJob error, monitorRule is null.");
                return;
            }

            // 校验类型是否为空
            if (null == this.monitorRuleTypeEnum) {
                log.error("MonitorRuleQueryDataJob error, unknown type.");
                return;
            }

            // 获取多个原始数据
            long accountId = this.monitorRule.getAccountId();
            long metricId = this.monitorRule.getMetricId();
            List<Long> ids = Lists.newArrayList();
            List<OriginalMetricMetadata> finalOriginalMetricMetadataList = Lists.newArrayList();
            List<MetricMetadata> metricMetadataList = Lists.newArrayList();
            if (monitorRuleTypeEnum.equals(MonitorRuleTypeEnum.RELEVANT)) {
                // A RELEVANT rule must carry a MetricRelevantCondition; any other condition type
                // throws here and ends the job through the catch.
                MetricRelevantCondition metricRelevantCondition = (MetricRelevantCondition) monitorRule.getMonitorCondition();
                ids.add(metricRelevantCondition.getRelevantMetricId());
                ids.add(metricId);
            }else{
                ids.add(metricId);
            }

            // Every type except JOINT fetches raw rows here; JOINT skips the fetch and leaves
            // finalOriginalMetricMetadataList as an empty list.
            if(!this.monitorRuleTypeEnum.equals(MonitorRuleTypeEnum.JOINT)){
                metricMetadataList = this.metadataService.getMetricInfoById(accountId, ids);
                if (CollectionUtils.isEmpty(metricMetadataList)) {
                    log.error("MonitorRuleQueryDataJob error, search metricMetadata result(accountId[{}], metricId[{}]) is null.", accountId, ids);
                    return;
                }
                // scopeType is an int compared with ScopeEnum values; only MODEL and TARGET are
                // handled specially below.
                int scopeType = this.metadataService.judgeScope(metricMetadataList, this.monitorRule);
                // 如果监控规则是模型，重置targetNames列表
                if (ScopeEnum.MODEL.getValue() == scopeType) {
                    // For a model scope the list starts empty and is filled later from the target
                    // names found in the fetched rows.
                    this.targetNames = Lists.newArrayList();
                } else {
                    // 在监控规则是指标的情况下，取出监控范围内的维度列表
                    this.targetNames = this.metadataService.judgeTargetName(metricMetadataList, this.monitorRule);
                }
                // 如果监控范围是维度，但是这些维度全都不在监控名单内，则直接返回不做后续处理
                if (ScopeEnum.TARGET.getValue() == scopeType && CollectionUtils.isEmpty(this.targetNames)) {
                    return;
                }


                // The enum builds the query from the metadata and from this job's fields, so
                // targetNames and the rule must already be settled at this point.
                OriginalMetricMetadataQuery query =
                        this.monitorRuleTypeEnum.getOriginalMetricMetadataQuery(metricMetadataList, this);
                // Targets are pushed into the query only when fewer than 20; with 5 targets the
                // query is narrowed, while with 25 all rows are fetched and then filtered locally
                // after the Redis write.
                if(ScopeEnum.TARGET.getValue() == scopeType && this.targetNames.size() < 20) {
                    query.setTargetNames(this.targetNames);
                }
                finalOriginalMetricMetadataList = this.monitorRuleTypeEnum.listOriginalMetric(query);
                //注册自定义指标--指标数量
                metricRegistry(finalOriginalMetricMetadataList);
                //非NODATA跳过
                if(CollectionUtils.isEmpty(finalOriginalMetricMetadataList)
                        && !this.monitorRuleTypeEnum.equals(MonitorRuleTypeEnum.NODATA)
                ) {
                    return ;
                }
                // The weight is the row count before target filtering, stored as a string under
                // the rule id; the third argument is twice the query interval, so an interval of
                // 60 gives 120.
                Map<String, Object> ruleDataWeightMap = Maps.newHashMap();
                ruleDataWeightMap.put(this.monitorRule.getId().toString(), String.valueOf(finalOriginalMetricMetadataList.size()));
                redisUtil.hmset("m_RULE_WEIGHTS", ruleDataWeightMap, 2 * query.getIntervalSeconds());
                // For a model scope targetNames gets the distinct target names of the rows, since
                // collecting to a set drops duplicates; otherwise rows whose target is not in
                // targetNames are dropped, which also trims queries that were not narrowed above.
                if (ScopeEnum.MODEL.getValue() == scopeType) {
                    this.targetNames.addAll(finalOriginalMetricMetadataList.parallelStream().
                            map(OriginalMetricMetadata::getTargetName).collect(Collectors.toSet()));
                }else{
                    //过滤全部数据具体的targetnames
                    finalOriginalMetricMetadataList = finalOriginalMetricMetadataList.stream().filter(l -> this.targetNames.contains(l.getTargetName())).collect(Collectors.toList());
                }
            }else{
                // JOINT rules use the rule's own list of metric ids instead of the single-id list
                // built above.
                ids = this.monitorRule.getMetricIds();
                metricMetadataList = this.metadataService.getMetricInfoById(accountId, ids);
                if (CollectionUtils.isEmpty(metricMetadataList)) {
                    log.error("MonitorRuleQueryDataJob error, search metricMetadata result(accountId[{}], metricId[{}]) is null.", accountId, ids);
                    return;
                }
                // 判断监控范围
                int scopeType = this.metadataService.judgeScope(metricMetadataList, this.monitorRule);
                // 如果监控规则是模型，重置targetNames列表
                if (ScopeEnum.MODEL.getValue() == scopeType) {
                    this.targetNames = Lists.newArrayList();
                    // For a joint model scope the targets come from the model's CI list by
                    // modelId, not from fetched rows.
                    this.targetNames.addAll(this.metadataService.getModelCiTargetNameList(this.monitorRule.getModelId()));
                } else {
                    // 在监控规则是指标的情况下，取出监控范围内的维度列表
                    this.targetNames = this.metadataService.judgeTargetName(metricMetadataList, this.monitorRule);
                }
                // Unlike the non-joint path, an empty target list ends a JOINT job whatever the
                // scope; past this point the first metadata entry gets the final targets and the
                // judge job runs.
                if (CollectionUtils.isEmpty(this.targetNames)) {
                    return;
                }
            }



            // 赋目标名称
            metricMetadataList.get(0).updateTargetNames(targetNames);
            // 生成具体的监控规则处理逻辑对象
            MonitorRuleJudgeJob judgeJob =
                    this.monitorRuleTypeEnum.getJudgeJob(
                            this.alertTime,
                            finalOriginalMetricMetadataList,
                            metricMetadataList,
                            this.monitorRule,
                            this.alertThreadPoolFactory
                    );
            // 线程运行
            judgeJob.run();
        } catch (Exception e) {
            // 处理异常
            log.error("MonitorRuleQueryDataJob execute error",  e);
        }

    }

    /**
     * Emits a count meter named domm_alert_process_record_count, tagged with account id, rule id
     * and rule type name, whose value is the number of fetched rows (37 rows give 37). Any failure
     * is logged and swallowed, so metering cannot stop the evaluation.
     */
    private void metricRegistry(List<OriginalMetricMetadata> finalOriginalMetricMetadataList){
        try {
            customMetricUtils.countMeter(
                    CustomMeticParam.build(obj->{
                        obj.setName("domm_alert_process_record_count");
                        obj.setTags(CustomMetricTagHelp.buildCounterTags(
                                CustomMetricTagHelp.build(
                                        tag->{
                                            tag.setAccountId(String.valueOf(this.monitorRule.getAccountId()));
                                            tag.setRuleId(String.valueOf(this.monitorRule.getId()));
                                            // The tag is looked up from the rule's own ruleType,
                                            // not from this job's monitorRuleTypeEnum field.
                                            tag.setThreshold(MonitorRuleTypeEnum.getByType(this.monitorRule.getRuleType()).getName());
                                        }
                                )
                        ));
                        // A null or empty list is reported as 0 rather than skipped.
                        if(!CollectionUtils.isEmpty(finalOriginalMetricMetadataList)){
                            obj.setMedian(finalOriginalMetricMetadataList.size());
                        }else{
                            obj.setMedian(0D);
                        }
                    })
            );
        }catch (Exception e){
            log.error("MonitorRuleQueryDataJob  metricRegistry fail ", e);
        }
    }

    /**
     * Equality compares all nine instance fields, including the services and the mutable
     * targetNames, so two jobs for the same rule differ once either has run.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MonitorRuleQueryDataJob)) return false;
        final MonitorRuleQueryDataJob other = (MonitorRuleQueryDataJob) o;
        // The canEqual call keeps equality symmetric when a subclass narrows canEqual to its own
        // type.
        if (!other.canEqual((Object) this)) return false;
        final Object this$monitorRule = this.getMonitorRule();
        final Object other$monitorRule = other.getMonitorRule();
        if (this$monitorRule == null ? other$monitorRule != null : !this$monitorRule.equals(other$monitorRule))
            return false;
        final Object this$alertThreadPoolFactory = this.getAlertThreadPoolFactory();
        final Object other$alertThreadPoolFactory = other.getAlertThreadPoolFactory();
        if (this$alertThreadPoolFactory == null ? other$alertThreadPoolFactory != null : !this$alertThreadPoolFactory.equals(other$alertThreadPoolFactory))
            return false;
        // alertTime is a primitive long, so it is compared with != instead of equals.
        if (this.getAlertTime() != other.getAlertTime()) return false;
        final Object this$targetNames = this.getTargetNames();
        final Object other$targetNames = other.getTargetNames();
        if (this$targetNames == null ? other$targetNames != null : !this$targetNames.equals(other$targetNames))
            return false;
        final Object this$monitorRuleTypeEnum = this.getMonitorRuleTypeEnum();
        final Object other$monitorRuleTypeEnum = other.getMonitorRuleTypeEnum();
        if (this$monitorRuleTypeEnum == null ? other$monitorRuleTypeEnum != null : !this$monitorRuleTypeEnum.equals(other$monitorRuleTypeEnum))
            return false;
        final Object this$algorithmEnum = this.getAlgorithmEnum();
        final Object other$algorithmEnum = other.getAlgorithmEnum();
        if (this$algorithmEnum == null ? other$algorithmEnum != null : !this$algorithmEnum.equals(other$algorithmEnum))
            return false;
        final Object this$metadataService = this.getMetadataService();
        final Object other$metadataService = other.getMetadataService();
        if (this$metadataService == null ? other$metadataService != null : !this$metadataService.equals(other$metadataService))
            return false;
        final Object this$customMetricUtils = this.getCustomMetricUtils();
        final Object other$customMetricUtils = other.getCustomMetricUtils();
        if (this$customMetricUtils == null ? other$customMetricUtils != null : !this$customMetricUtils.equals(other$customMetricUtils))
            return false;
        final Object this$redisUtil = this.getRedisUtil();
        final Object other$redisUtil = other.getRedisUtil();
        if (this$redisUtil == null ? other$redisUtil != null : !this$redisUtil.equals(other$redisUtil)) return false;
        return true;
    }

    /**
     * Subclasses that add state override this to accept only their own type, so base and subclass
     * instances never compare equal.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof MonitorRuleQueryDataJob;
    }

    /**
     * Each field's hash is folded in with the prime 59, with 43 standing in for a null field.
     * Since targetNames changes during run, the hash changes too, so a job should not sit in a
     * hash set across a run.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $monitorRule = this.getMonitorRule();
        result = result * PRIME + ($monitorRule == null ? 43 : $monitorRule.hashCode());
        final Object $alertThreadPoolFactory = this.getAlertThreadPoolFactory();
        result = result * PRIME + ($alertThreadPoolFactory == null ? 43 : $alertThreadPoolFactory.hashCode());
        final long $alertTime = this.getAlertTime();
        // The long is folded to an int by XOR of its high and low halves; for alertTime 2^32 + 5
        // the high half 1 XOR the value gives 2^32 + 4, which casts to 4.
        result = result * PRIME + (int) ($alertTime >>> 32 ^ $alertTime);
        final Object $targetNames = this.getTargetNames();
        result = result * PRIME + ($targetNames == null ? 43 : $targetNames.hashCode());
        final Object $monitorRuleTypeEnum = this.getMonitorRuleTypeEnum();
        result = result * PRIME + ($monitorRuleTypeEnum == null ? 43 : $monitorRuleTypeEnum.hashCode());
        final Object $algorithmEnum = this.getAlgorithmEnum();
        result = result * PRIME + ($algorithmEnum == null ? 43 : $algorithmEnum.hashCode());
        final Object $metadataService = this.getMetadataService();
        result = result * PRIME + ($metadataService == null ? 43 : $metadataService.hashCode());
        final Object $customMetricUtils = this.getCustomMetricUtils();
        result = result * PRIME + ($customMetricUtils == null ? 43 : $customMetricUtils.hashCode());
        final Object $redisUtil = this.getRedisUtil();
        result = result * PRIME + ($redisUtil == null ? 43 : $redisUtil.hashCode());
        return result;
    }

    /**
     * Every field is printed, including the service and utility objects, so the output depends on
     * their own toString methods.
     */
    @Override
    public String toString() {
        return "MonitorRuleQueryDataJob(monitorRule=" + this.getMonitorRule() + ", alertThreadPoolFactory=" + this.getAlertThreadPoolFactory() + ", alertTime=" + this.getAlertTime() + ", targetNames=" + this.getTargetNames() + ", monitorRuleTypeEnum=" + this.getMonitorRuleTypeEnum() + ", algorithmEnum=" + this.getAlgorithmEnum() + ", metadataService=" + this.getMetadataService() + ", customMetricUtils=" + this.getCustomMetricUtils() + ", redisUtil=" + this.getRedisUtil() + ")";
    }
}
