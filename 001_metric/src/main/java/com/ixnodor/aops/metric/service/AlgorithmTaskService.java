package com.ixnodor.aops.metric.service;

import com.ixnodor.aops.metric.entity.AlgorithmResult;
import com.ixnodor.aops.metric.entity.AlgorithmTaskRecord;
import com.ixnodor.aops.metric.entity.Metadata;
import com.ixnodor.aops.metric.entity.MonitorRuleEntity;
import com.ixnodor.aops.metric.enums.AlgorithmEnum;
import com.ixnodor.aops.metric.enums.InvokeAlgorithmMethodEnum;
import com.ixnodor.aops.metric.enums.monitorrule.CompareRuleEnum;
import com.ixnodor.aops.metric.model.AlgorithmThreshold;
import com.ixnodor.aops.metric.model.DimensionCondition;
import com.ixnodor.aops.metric.model.DimensionData;
import com.ixnodor.aops.metric.model.GraphQueryVo;
import com.ixnodor.aops.metric.model.MetricMetadata;
import com.ixnodor.aops.metric.model.MonitorRuleParam;
import com.ixnodor.aops.metric.model.doia.AlgorithmData;
import com.ixnodor.aops.metric.model.doia.AlgorithmTask;
import com.ixnodor.aops.metric.model.doia.AlgorithmTaskAddResult;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategy;
import com.ixnodor.aops.metric.model.scene.CallChainNodeInfo;

import java.util.List;
import java.util.Set;

/**
 * @Description 算法任务接口
 */
public interface AlgorithmTaskService {
    /**
     * 更新扫描状态记录,并生成task_id
     */
    AlgorithmTaskAddResult algorithmNotStreamStatusUpdate(AlgorithmTaskRecord recordEntity);


    /**
     * Takes the source and group ids plus a rule id. It returns the same result type as the send
     * methods.
     */
    AlgorithmTaskAddResult algorithmNotStreamRemoveTask(String sourceId, String sourceGroupId, Long ruleId);

    /**
     * 处理智能基线返回信息
     *
     * @param ruleEntity    监控规则
     * @param taskRecord    扫描记录表
     * @param algorithmTask 调用智能接口返回的参数
     */
    void processStatusAfterSendTask(MonitorRuleEntity ruleEntity, AlgorithmTaskRecord taskRecord, AlgorithmTaskAddResult algorithmTask);

    /**
     * 发送智能基线任务
     *
     * @param taskRecord            扫描记录表
     * @param invokeAlgorithmMethod
     * @return 调用算法
     */
    AlgorithmTaskAddResult sendAlgorithmTasksNew(AlgorithmTaskRecord taskRecord, InvokeAlgorithmMethodEnum invokeAlgorithmMethod);

    /**
     * 向DOIA下发策略
     *
     * @param accountId
     * @param userId
     * @param monitorRule      监控规则
     * @param monitorStrategy  监控策略
     * @param metadata         metadata 实体
     * @param invokeAlgorithmMethod
     */
    void addAlgorithmTaskService(long accountId, long userId, MonitorRuleEntity monitorRule, MonitorStrategy monitorStrategy,
                                 Metadata metadata,InvokeAlgorithmMethodEnum invokeAlgorithmMethod);

    /**
     * 生成算法任务组
     *
     * @param accountId
     * @param modelId   模型类型(模型字典)
     */
    String getTaskGroup(String modelId, long accountId);

    /**
     * 生成算法任务ID
     *
     * @param modelId   模型ID
     * @param targetId  目标实例ID(目标实例id)
     * @param metricId  指标集id(监控实例id)
     * @param algorithm 算法
     * @return 算法任务ID
     */
    String getAlgorithmTaskId(String modelId, String targetId, String metricId, String ruleId, String algorithm);

    /**
     * 调用算法设置算法参数
     */
    void setAlgorithmParam(AlgorithmTask algorithmTask, String modelId, String metricId, String targetId);

    /**
     * 生成数据源标题(规则、数据源名字)
     */
    String getTitle(String modelId, String targetName, int scope, DimensionData dimension);

    /**
     * Variant of sendAlgorithmTasksNew that takes no InvokeAlgorithmMethodEnum.
     */
    AlgorithmTaskAddResult sendAlgorithmTasks(AlgorithmTaskRecord taskRecord);

    /**
     * Builds the title from the algorithm enum, unlike getTitle, which uses scope and dimension.
     */
    String getAlgorithmTitle(String modelId, String targetName, AlgorithmEnum algorithmEnum);

    /**
     * 定时任务初始化dto
     *
     * @param type
     * @param modelId
     * @param metricId
     * @param monitorSwitch
     */
    AlgorithmData initAlgorithmData(int type, String modelId, String targetId, String metricId, String ruleId, long accountId, long userId, boolean monitorSwitch, CallChainNodeInfo NodeInfo);


    /**
     * 获取数据源维度 sql 语句
     *
     * @param dimensionConditionList
     * @return
     */
    String getDimensionConditionSql(List<DimensionCondition> dimensionConditionList);

    /**
     * 同步调用算法接口
     *
     * @param graphQuery
     */
    List<AlgorithmResult> synchronousCallAlgorithm(long accountId, GraphQueryVo graphQuery, MetricMetadata metadata);

    /**
     * 根据算法阈值和比较规则计算边界分
     */
    double getAlgorithmBoundScore(double value, AlgorithmThreshold algorithmThreshold, CompareRuleEnum compareRule);

    /**
     * 根据算法已配置的阈值，计算健康分
     * 数值正常，则返回健康分100；
     * 如果超出百分之百，按照百分之百计算；
     * 如果小于0，按照0计算；
     * 如果处于上下阈值之间，则返回100-((（输入的值-正常的最大值）/（告警的最小值-正常的最大值）)*100)
     *
     * @param aiAlarmBound
     * @param aiHealth
     * @param aiNormalBound
     * @param taskMetric
     * @param healthAlgorProgram 计算方式
     * @return
     */
    double computeAiHealth(double aiAlarmBound, double aiHealth, double aiNormalBound, double taskMetric, String healthAlgorProgram);

    /**
     * Returns a Set, so nodes that CallChainNodeInfo treats as equal appear once.
     */
    Set<CallChainNodeInfo> listHealthByShard(MonitorRuleParam monitorRuleParam);


    /**
     * Looks up task records by account and rule.
     */
    List<AlgorithmTaskRecord> selectInvokeAlgorithmTask(long accountId,long ruleId);

    /**
     * Takes a single record, despite the parameter name.
     */
    void updateHealthOrRuleByNotifyAlgorithm(AlgorithmTaskRecord invokeAlgorithmTaskList, boolean b);

    /**
     * final only stops reassignment inside the implementation. Callers see no difference.
     */
    AlgorithmTaskRecord obtainLatestInfoNotifyDoia(final AlgorithmTaskRecord algorithmTaskRecord);

    /**
     * periodSeconds is in seconds. The updated parameter value is returned as a String.
     */
    String updateAlgorithmParam(String confValue, String detail, String ruleId, int periodSeconds);
}
