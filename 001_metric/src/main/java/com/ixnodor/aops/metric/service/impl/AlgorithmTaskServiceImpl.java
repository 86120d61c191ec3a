/*
 * Turns monitor rules into algorithm tasks on the remote doia platform and keeps a local
 * task-record row for each call. It also has helpers for health scores, titles, task ids, SQL
 * dimension filters and synchronous chart calls. addAlgorithmTaskService is the entry point: it
 * merges rule and metric, resolves scope with judgeScope, and writes a record through
 * initAlgorithmTaskRecord or changeAlgorithmTaskRecord. It then sends that record through the
 * batch-task or stream-task RPC and finishes with processStatusAfterSendTask, which stores the
 * record's primary key on the rule as its notify id. Later deletes, status changes and notify
 * updates find the remote task through that id, while selectInvokeAlgorithmTask lists records
 * still pending and updateHealthOrRuleByNotifyAlgorithm closes one. The call-chain methods flatten
 * the node trees of every listed service into sets of chain and node ids.
 */
package com.ixnodor.aops.metric.service.impl;

import cn.hutool.core.text.UnicodeUtil;

import com.alibaba.fastjson.JSON;
import com.ixnodor.aops.metric.common.BaseException;
import com.ixnodor.aops.metric.configuration.DoiaConfig;
import com.ixnodor.aops.metric.entity.AlgorithmDetectionResult;
import com.ixnodor.aops.metric.entity.AlgorithmFitResult;
import com.ixnodor.aops.metric.entity.AlgorithmResult;
import com.ixnodor.aops.metric.entity.AlgorithmTaskRecord;
import com.ixnodor.aops.metric.entity.Metadata;
import com.ixnodor.aops.metric.entity.MonitorRuleEntity;
import com.ixnodor.aops.metric.enums.AlgorithmEnum;
import com.ixnodor.aops.metric.enums.AlgorithmSceneEnum;
import com.ixnodor.aops.metric.enums.CompareEnum;
import com.ixnodor.aops.metric.enums.InvokeAlgorithmMethodEnum;
import com.ixnodor.aops.metric.enums.InvokeAlgorithmTypeEnum;
import com.ixnodor.aops.metric.enums.InvokeStatusEnum;
import com.ixnodor.aops.metric.enums.MetricTypeEnum;
import com.ixnodor.aops.metric.enums.NotifyStatusEnum;
import com.ixnodor.aops.metric.enums.ScopeEnum;
import com.ixnodor.aops.metric.enums.monitorrule.CompareRuleEnum;
import com.ixnodor.aops.metric.enums.monitorrule.StrategyScopeEnum;
import com.ixnodor.aops.metric.mapper.clickhouse.OriginalMetadataMapper;
import com.ixnodor.aops.metric.mapper.mysql.CallChainTypologyMapper;
import com.ixnodor.aops.metric.mapper.mysql.DoiaTaksRecordMapper;
import com.ixnodor.aops.metric.mapper.mysql.MetadataMapper;
import com.ixnodor.aops.metric.mapper.mysql.MonitorRuleMapper;
import com.ixnodor.aops.metric.mapper.mysql.MonitorStrategyMapper;
import com.ixnodor.aops.metric.model.AlgorithmThreshold;
import com.ixnodor.aops.metric.model.DimensionCondition;
import com.ixnodor.aops.metric.model.DimensionConfig;
import com.ixnodor.aops.metric.model.DimensionData;
import com.ixnodor.aops.metric.model.GraphQueryVo;
import com.ixnodor.aops.metric.model.MetricMetadata;
import com.ixnodor.aops.metric.model.MonitorMetricRule;
import com.ixnodor.aops.metric.model.MonitorRuleParam;
import com.ixnodor.aops.metric.model.Target;
import com.ixnodor.aops.metric.model.TargetResource;
import com.ixnodor.aops.metric.model.doia.AlgorithmData;
import com.ixnodor.aops.metric.model.doia.AlgorithmTask;
import com.ixnodor.aops.metric.model.doia.AlgorithmTaskAddResult;
import com.ixnodor.aops.metric.model.doia.AlgorithmTaskExtParam;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRule;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricAlgorithmCondition;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategy;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategyTarget;
import com.ixnodor.aops.metric.model.scene.CallChainNode;
import com.ixnodor.aops.metric.model.scene.CallChainNodeInfo;
import com.ixnodor.aops.metric.model.scene.CallChainTypology;
import com.ixnodor.aops.metric.model.scene.Scene;
import com.ixnodor.aops.metric.service.AlgorithmService;
import com.ixnodor.aops.metric.service.AlgorithmTaskService;
import com.ixnodor.aops.metric.service.InitMetricDataSourceService;
import com.ixnodor.aops.metric.service.ResourceService;
import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.ixnodor.aops.metric.util.LocalStringUtil;
import com.ixnodor.aops.metric.util.RedisUtil;
import com.ixnodor.aops.metric.util.TimeIntervalUtils;
import com.ixnodor.bdp.model.data.commons.JsonUtils;
import com.ixnodor.cmdb.rpc.pojo.vo.PageResponseVo;
import com.ixnodor.doia.platform.model.ResultEntity;
import com.ixnodor.doia.platform.model.algorithmcall.DataCoordinate;
import com.ixnodor.doia.platform.model.algorithmcall.DetectionDrawingData;
import com.ixnodor.doia.platform.model.algorithmcall.ForecastDrawingData;
import com.ixnodor.doia.platform.model.algorithmcall.SyncTask;
import com.ixnodor.doia.platform.model.algorithmgeneric.AlgorithmGeneric;
import com.ixnodor.doia.platform.model.algorithmgeneric.AlgorithmGenericParameter;
import com.ixnodor.doia.platform.model.batchtask.AggConfig;
import com.ixnodor.doia.platform.model.batchtask.DataProcessing;
import com.ixnodor.doia.platform.model.batchtask.ExtendConfig;
import com.ixnodor.doia.platform.model.batchtask.Task;
import com.ixnodor.doia.platform.model.batchtask.TaskGeneric;
import com.ixnodor.doia.platform.model.batchtask.TimeConfig;
import com.ixnodor.doia.platform.model.filter.Filter;
import com.ixnodor.doia.platform.model.filter.FiltersConfig;
import com.ixnodor.doia.platform.model.filter.MetricAndTagFilter;
import com.ixnodor.doia.platform.model.filter.NoKeyFilter;
import com.ixnodor.doia.platform.model.tuningBench.TuningBenchResult;
import com.ixnodor.doia.platform.model.vo.MetricStreamTaskVo;
import com.ixnodor.doia.platform.service.rpc.AlgorithmCallService;
import com.ixnodor.doia.platform.service.rpc.MetricStreamTaskService;
import com.ixnodor.doia.platform.service.rpc.TaskHandleService;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.beetl.core.GroupTemplate;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.entity.Example;

/**
 * 智能故障感知部分服务
 */
@Service
@RefreshScope
public class AlgorithmTaskServiceImpl implements AlgorithmTaskService {

    private static final Logger log = LoggerFactory.getLogger(AlgorithmTaskServiceImpl.class);

    /**
     * Holds the local task records; each send to the algorithm platform inserts or updates a row
     * here, and the row's id is what the monitor rule keeps as its notify id.
     */
    @Autowired
    private DoiaTaksRecordMapper doiaTaksRecordMapper;

    @Autowired
    private AlgorithmService algorithmService;

    @Autowired
    private MonitorRuleMapper monitorRuleMapper;

    /**
     * Batch-task RPC used by the old-algorithm path for add, remove and on/off; check=false lets
     * the bean start without a live provider, and calls time out after 60000 ms.
     */
    @DubboReference(check = false, version = "${dubbo.rpc.subscribe.doia.version}", group = "${dubbo.rpc.subscribe.doia.groupName}", timeout = 60000)
    private TaskHandleService taskHandleService;

    /**
     * Separator placed between the parts of getAlgorithmTaskId's hashed text and of
     * getAlgorithmTitle's result.
     */
    private static final String SPLITSTR = "_";

    @Value("${flush.metrickey.timewindow:86400}")
    private int timewindow;

    private static final String splitStr = "_";

    /**
     * ClickHouse database set on every AlgorithmData built by initAlgorithmData, for both plain
     * metrics and call chains.
     */
    @Value("${spring.datasource.hikari.clickhouse.monitor.database}")
    private String ckDbName;

    /**
     * Table chosen by initAlgorithmData when the data is not call-chain data.
     */
    @Value("${spring.datasource.hikari.clickhouse.monitor.metric-table}")
    private String ckMetricTableName;

    /**
     * Table chosen by initAlgorithmData for call-chain data, which is then addressed by chain id
     * and node id.
     */
    @Value("${spring.datasource.hikari.clickhouse.monitor.call-chain-aggregation-metric-table}")
    private String callChainAggregationMetricTable;

    /**
     * CI type passed to getCiList when listing services; falls back to METRIC_SCENE when the
     * property is missing.
     */
    @Value("${cmdb.metricScene:METRIC_SCENE}")
    private String metricScene;

    /**
     * Stream-task RPC used by sendAlgorithmTasksNew on the new-algorithm path, with the same check
     * and timeout settings as taskHandleService.
     */
    @DubboReference(check = false, version = "${dubbo.rpc.subscribe.doia.version}", group = "${dubbo.rpc.subscribe.doia.groupName}", timeout = 60000)
    private MetricStreamTaskService metricStreamTaskService;
    /**
     * Read by obtainLatestInfoNotifyDoia, which loads metric metadata including deleted rows.
     */
    @Autowired
    private MetadataMapper metadataMapper;
    /**
     * Source of call-chain typologies, grouped by scene id in listHealthByShard and
     * getCallChainNodeInfoList.
     */
    @Autowired
    private CallChainTypologyMapper callChainTypologyMapper;
    /**
     * Only used to drop the cached data-source id key when the synchronous call reports a missing
     * data source.
     */
    @Autowired
    private RedisUtil redisUtil;
    /**
     * Supplies the service CI list whose ci_id values select the call-chain typologies.
     */
    @Autowired
    private ResourceService resourceService;

    /**
     * Loads the strategy that judgeScope needs when obtainLatestInfoNotifyDoia rebuilds a record.
     */
    @Autowired
    private MonitorStrategyMapper monitorStrategyMapper;
    @Autowired
    private GroupTemplate groupTemplate;
    @Autowired
    private OriginalMetadataMapper originalMetadataMapper;
    /**
     * Source of platform settings used throughout: scene id, origin, aggregation function,
     * schedule cycle, time frame, forecast window, baseline parameters and health coefficients.
     */
    @Autowired
    private DoiaConfig doiaConfig;
    /**
     * Resolves the data-source id for synchronousCallAlgorithm; the offline path asks
     * algorithmService instead.
     */
    @Autowired
    private InitMetricDataSourceService initMetricDataSourceService;

    /**
     * Synchronous algorithm RPC used only by synchronousCallAlgorithm; it sets neither check nor
     * timeout, so Dubbo's defaults apply.
     */
    @DubboReference(version = "${dubbo.rpc.subscribe.doia.version}", group = "${dubbo.rpc.subscribe.doia.groupName}")
    private AlgorithmCallService algorithmCallService;

    /**
     * 设置algorithmParam
     *
     * @param algorithmTask
     * @param algorithmEnglishName
     * @param algorithmVersion
     * @param algorithmParamter
     */
    @Override
    public void setAlgorithmParam(AlgorithmTask algorithmTask, String algorithmEnglishName, String algorithmVersion, String algorithmParamter) {
        // Only copies the three values onto the task; any runtime exception from the setters is
        // logged and rethrown as BaseException.
        try {
            algorithmTask.setAlgorithmParam(algorithmParamter);
            algorithmTask.setAlgorithmVersion(algorithmVersion);
            algorithmTask.setAlgorithmName(algorithmEnglishName);
        } catch (Exception e) {
            log.error("AlgorithmTaskService setAlgorithmParam fail, error is {}", e);
            throw new BaseException(e);
        }
    }

    /**
     * Runs on Spring's async executor, so the caller returns before any remote call and never sees
     * a failure; every exception ends in the catch at the bottom and is only logged. It merges
     * metric and rule into a MonitorMetricRule and fixes scope and targets. For old-algorithm
     * rules it then dispatches on isAdd to a batch-task add, remove or on/off; for the rest it
     * always inserts a fresh record and sends it to the stream-task service. Each branch ends in
     * processStatusAfterSendTask, which links rule and record only on success.
     */
    @Override
    @Async
    public void addAlgorithmTaskService(long accountId, long userId, MonitorRuleEntity monitorRule, MonitorStrategy monitorStrategy,
                                        Metadata metricMetadataInfoById, InvokeAlgorithmMethodEnum isAdd) {
        try {
            MonitorMetricRule monitorMetricRule = new MonitorMetricRule();
            monitorMetricRule.setRuleType(monitorRule.getRuleType());
            // Metadata is copied first and the rule second, so where both have a property of the
            // same name the rule's value wins.
            BeanUtils.copyProperties(metricMetadataInfoById, monitorMetricRule);
            BeanUtils.copyProperties(monitorRule, monitorMetricRule);
            // Overwrites the metricScope and targetList copied above with values derived from
            // metric scope and strategy scope; initAlgorithmTaskRecord reads the result.
            judgeScope(monitorMetricRule, monitorStrategy, metricMetadataInfoById);
            if (monitorRule.isOldAlgorithm()) {
                switch (isAdd) {
                    // Both values create a new record that carries isAdd's value as its invoke
                    // type; sendAlgorithmTasks turns invoke type 4 into task state 0 and every
                    // other type into 1.
                    case SAVE:
                    case SAVE_OFF:
                        /* 初始化AlgorithmTaskRecord的信息 */
                        AlgorithmTaskRecord algorithmTaskRecord = initAlgorithmTaskRecord(accountId, userId, monitorMetricRule, metricMetadataInfoById,
                                isAdd.getValue(), monitorRule.isOldAlgorithm());
                        /* 将任务发给doia进行处理 */
                        AlgorithmTaskAddResult algorithmTaskAddResult = sendAlgorithmTasks(algorithmTaskRecord);
                        /* 根据返回结果改变各个状态 */
                        processStatusAfterSendTask(monitorRule, algorithmTaskRecord, algorithmTaskAddResult);
                        break;
                    // changeAlgorithmTaskRecord already flags the row the rule points to (its
                    // notifyId) as deleted and pending; the remote task is then found through that
                    // row's stored taskId and removed.
                    case DELETE:
                        AlgorithmTaskRecord algorithmTaskRecord1 = changeAlgorithmTaskRecord(monitorRule, true, InvokeAlgorithmMethodEnum.DELETE.getValue());

                        /* 将任务发给doia进行处理 */
                        AlgorithmTaskAddResult algorithmTaskAddResult1 = algorithmNotStreamRemoveTask(String.valueOf(accountId), String.valueOf(userId), algorithmTaskRecord1.getId());

                        /* 根据返回结果改变各个状态 */
                        processStatusAfterSendTask(monitorRule, algorithmTaskRecord1, algorithmTaskAddResult1);
                        break;
                    // Delete then create: the old record and remote task are removed first, then a
                    // new record is inserted and sent. A failed removal does not stop the new
                    // task, because processStatusAfterSendTask simply skips the failed step; if
                    // the new send succeeds, the rule ends up pointing at the new record.
                    case SAVE_UPDATE:
                        /* 将要删除的algorithmTaskRecord置为删除状态 */
                        AlgorithmTaskRecord deleteRecord = changeAlgorithmTaskRecord(monitorRule, true, InvokeAlgorithmMethodEnum.DELETE.getValue());

                        /* 将任务发给doia进行处理 */
                        AlgorithmTaskAddResult deleteResult = algorithmNotStreamRemoveTask(String.valueOf(accountId), String.valueOf(userId), deleteRecord.getId());

                        /* 根据返回结果改变各个状态 */
                        processStatusAfterSendTask(monitorRule, deleteRecord, deleteResult);

                        /* 初始化AlgorithmTaskRecord的信息 */
                        AlgorithmTaskRecord algorithmTaskRecord2 = initAlgorithmTaskRecord(accountId, userId, monitorMetricRule, metricMetadataInfoById,
                                monitorRule.needAlgorithmRunning() ? InvokeAlgorithmMethodEnum.SAVE.getValue() : InvokeAlgorithmMethodEnum.SAVE_OFF.getValue(),
                                monitorRule.isOldAlgorithm());
                        // The new record's invoke type was chosen from needAlgorithmRunning: SAVE
                        // when the rule should run, SAVE_OFF otherwise, which sendAlgorithmTasks
                        // maps to the task state.
                        AlgorithmTaskAddResult algorithmTaskAddResult2 = sendAlgorithmTasks(algorithmTaskRecord2);
                        processStatusAfterSendTask(monitorRule, algorithmTaskRecord2, algorithmTaskAddResult2);

                        break;
                    // Writes the run status derived from needAlgorithmRunning onto the existing
                    // record, then asks the platform to switch the task on or off with that
                    // status.
                    case STATUS_UPDATE:
                        AlgorithmTaskRecord algorithmTaskRecord3 = changeAlgorithmTaskRecord(monitorRule, false, InvokeAlgorithmMethodEnum.STATUS_UPDATE.getValue());
                        AlgorithmTaskAddResult algorithmTaskAddResult3 = algorithmNotStreamStatusUpdate(algorithmTaskRecord3);
                        // 保存状态
                        processStatusAfterSendTask(monitorRule, algorithmTaskRecord3, algorithmTaskAddResult3);
                        break;
                    // Any other enum value is rejected; the exception lands in the catch below and
                    // is only logged.
                    default:
                        throw new BaseException(1100003L);
                }
            } else {
                /* 初始化AlgorithmTaskRecord的信息 */
                AlgorithmTaskRecord algorithmTaskRecord = initAlgorithmTaskRecord(accountId, userId, monitorMetricRule, metricMetadataInfoById,
                        InvokeAlgorithmMethodEnum.SAVE.getValue(), monitorRule.isOldAlgorithm());
                // Non-old rules always insert a new SAVE record, whatever isAdd is; isAdd only
                // decides in sendAlgorithmTasksNew between an add call and a delete call, both
                // addressed by the record's unique id.
                AlgorithmTaskAddResult algorithmTaskAddResult = sendAlgorithmTasksNew(algorithmTaskRecord, isAdd);
                processStatusAfterSendTask(monitorRule, algorithmTaskRecord, algorithmTaskAddResult);
            }
        } catch (Exception e) {
            // Nothing is rethrown; a failure before processStatusAfterSendTask leaves the rule's
            // notify fields untouched and any inserted record still pending.
            log.error("AlgorithmTaskService addAlgorithmTaskService fail, monitorRule is {}", monitorRule, e);
        }
    }

    /**
     * Builds a partial record keyed by the rule's notifyId and writes it with a selective update,
     * so only the fields set here change in the row. The returned object lacks taskId, account and
     * user, which is why the remove and on/off paths reload the row by id before calling the
     * platform.
     */
    private AlgorithmTaskRecord changeAlgorithmTaskRecord(MonitorRuleEntity monitorRule, boolean isDelete, int value) {
        AlgorithmTaskRecord algorithmTaskRecord = new AlgorithmTaskRecord();
        // The enum becomes text through string concatenation; with the default toString, rule 42
        // gives METRIC_RULE-42, the form updateHealthOrRuleByNotifyAlgorithm splits at the dash.
        algorithmTaskRecord.setAlgorithmUniqueId(InvokeAlgorithmTypeEnum.METRIC_RULE + "-" + monitorRule.getId());
        algorithmTaskRecord.setId(monitorRule.getNotifyId());
        algorithmTaskRecord.setRunStatus(monitorRule.needAlgorithmRunning() ? 1 : 0);
        algorithmTaskRecord.setIsDeleted(isDelete ? 1 : 0);
        // Back to pending until processStatusAfterSendTask records a successful call.
        algorithmTaskRecord.setInvokeStatus(InvokeStatusEnum.PENDING.getValue());
        algorithmTaskRecord.setInvokeType(value);
        doiaTaksRecordMapper.updateByPrimaryKeySelective(algorithmTaskRecord);
        return algorithmTaskRecord;
    }

    /**
     * Reloads the full row by the given record's id, since a record from changeAlgorithmTaskRecord
     * holds only the fields it changed; get(0) throws if no row matches, and that happens outside
     * the try. The reload replaces only the local variable, so the caller's object is not changed.
     * Success means the RPC returned without throwing; the change count it returns is only logged.
     */
    @Override
    public AlgorithmTaskAddResult algorithmNotStreamStatusUpdate(AlgorithmTaskRecord algorithmTaskRecord) {
        Example example = new Example(AlgorithmTaskRecord.class);
        Example.Criteria criteria = example.createCriteria();
        criteria.andEqualTo("id", algorithmTaskRecord.getId());
        List<AlgorithmTaskRecord> algorithmTaskRecords = doiaTaksRecordMapper.selectByExample(example);
        algorithmTaskRecord = algorithmTaskRecords.get(0);
        String taskId = algorithmTaskRecord.getTaskId();
        try {
            //调用doia启停任务接口
            log.info("Algorithm-updateStatus-isNotStream-req taskId={},status={}", taskId, algorithmTaskRecord.getRunStatus());
            int result = taskHandleService.onOrOffTask(String.valueOf(algorithmTaskRecord.getAccountId()), String.valueOf(algorithmTaskRecord.getModifiedUserId()), taskId, algorithmTaskRecord.getRunStatus());
            log.info("Algorithm-updateStatus-isNotStream-resp changeSize={}", result);
            return new AlgorithmTaskAddResult(true, taskId);
        } catch (Exception e) {
            log.error("Algorithm-updateStatus-isNotStream-error task={}", taskId, e);
            return new AlgorithmTaskAddResult(false, taskId);
        }
    }

    /**
     * Looks up the remote taskId from the record with this id, outside the try, so a missing row
     * throws to the caller. It removes that single task and marks the local row deleted only after
     * the RPC returns. An RPC failure is logged at info level and reported as unsuccessful,
     * leaving the row as it was.
     */
    @Override
    public AlgorithmTaskAddResult algorithmNotStreamRemoveTask(String accountId, String userId, Long notifyId) {
        String taskId = getDoiaTaskIdById(notifyId);
        try {
            log.info("Algorithm-removeTask-isNotStream-request:{}", taskId);
            int result = taskHandleService.removeTasks(String.valueOf(accountId), String.valueOf(userId), Lists.newArrayList(taskId), true);
            log.info("Algorithm-removeTask-isNotStream-resp:{}", result);
            doiaTaksRecordMapper.setDeleteById(notifyId);
            return new AlgorithmTaskAddResult(true, taskId);
        } catch (Exception e) {
            log.info("Algorithm-removeTask-isNotStream-error taskId:{}", taskId, e);
            return new AlgorithmTaskAddResult(false, taskId);
        }
    }

    /**
     * Returns the taskId of the record with this primary key; get(0) throws when no row exists,
     * and the value is null for a record whose add never succeeded, because only
     * processStatusAfterSendTask sets taskId and only on success.
     */
    private String getDoiaTaskIdById(Long notifyId) {
        Example example = new Example(AlgorithmTaskRecord.class);
        Example.Criteria criteria = example.createCriteria();
        criteria.andEqualTo("id", notifyId);
        List<AlgorithmTaskRecord> algorithmTaskRecords = doiaTaksRecordMapper.selectByExample(example);
        return algorithmTaskRecords.get(0).getTaskId();
    }

    /**
     * 调用算法接口让其离线运行，生成相应的key
     *
     * @param algorithmTaskRecord
     * @return
     */
    @Override
    public AlgorithmTaskAddResult sendAlgorithmTasks(AlgorithmTaskRecord algorithmTaskRecord) {
        // Needs a record created on the old-algorithm path, since only there does
        // initAlgorithmTaskRecord fill extParam with the algorithm condition and the time,
        // aggregation and extend configs read below.
        AlgorithmTaskExtParam algorithmTaskExtParam = JsonMapperUtils.parseNoUnescape(algorithmTaskRecord.getExtParam(), AlgorithmTaskExtParam.class);
        MetricAlgorithmCondition metricAlgorithmCondition = algorithmTaskExtParam.getMetricAlgorithmCondition();
        /**
         * 实例化一个doia的任务参数Task
         */
        Task task = new Task();

        // Invoke type 4 sends the task in state 0 and every other type in state 1; the type is the
        // invokeType argument given to initAlgorithmTaskRecord.
        task.setState(algorithmTaskRecord.getInvokeType() == 4 ? 0 : 1);
        task.setAccountId(String.valueOf(algorithmTaskRecord.getAccountId()));

        //设置算法相关的东西
        List<TaskGeneric> taskAlgorithms = Lists.newArrayList();
        TaskGeneric taskAlgorithm = new TaskGeneric();
        //doia那块的参数放到parameters里面
        List<AlgorithmGenericParameter> algorithmGenericParameters = JsonMapperUtils.parseList(metricAlgorithmCondition.getParametersJson(), new TypeReference<List<AlgorithmGenericParameter>>() {
        });
        taskAlgorithm.setAlgorithmParams(algorithmGenericParameters);
        taskAlgorithm.setGenericId(metricAlgorithmCondition.getAlgorithmPrimaryId());
        taskAlgorithm.setAlgorithmName(metricAlgorithmCondition.getAlgorithmEnglishName());
        taskAlgorithm.setAlgorithmVersion(metricAlgorithmCondition.getAlgorithmVersion());
        taskAlgorithms.add(taskAlgorithm);
        //算法参数拼装到task中
        task.setTaskAlgorithms(taskAlgorithms);

        //任务的调度类型
        task.setScheduleType(2);
        //设置数据源id
        task.setDataSourceId(algorithmService.getDoiaDataSourceId(String.valueOf(algorithmTaskRecord.getAccountId()),String.valueOf(algorithmTaskRecord.getModifiedUserId())));
        task.setBizSceneId(doiaConfig.getSceneId());
        //任务名称由规则id、模型id、指标code、时间和uuid动态拼接
        StringBuilder stringBuilder = new StringBuilder();
        // The current time and a random UUID make every task name distinct, even when the same
        // rule, model and metric are sent again, as a SAVE_UPDATE does.
        stringBuilder.append("domm服务监控规则id为").append(algorithmTaskRecord.getMetricRuleOrHealthId()).append("模型为").append(algorithmTaskRecord.getModelId()).append(",指标为").append(algorithmTaskRecord.getMetricKey()).append(",时间为").append(System.currentTimeMillis()).append(",uuid为").append(UUID.randomUUID());
        String taskName = stringBuilder.append("创建的算法离线任务").toString();
        task.setName(taskName);

        //设置算法场景
        task.setScene(metricAlgorithmCondition.getAlgorithmScene());

        // A model-equals filter is always set; the target filter below is added only for non-model
        // scope with stored target names.
        FiltersConfig filtersConfig = new FiltersConfig();
        //这里一定得设置的是model
        filtersConfig.setModelFilter(new NoKeyFilter(CompareEnum.EQUALS.getDoiaCompareValue(), algorithmTaskRecord.getModelId()));

        //设置targets的data过滤条件。
        if (ScopeEnum.MODEL.getValue() != algorithmTaskRecord.getScope() && StringUtils.isNotEmpty(algorithmTaskRecord.getTargetNames())) {
            // targetNames holds the JSON array written by initAlgorithmTaskRecord, e.g.
            // ["host-a","host-b"], and is sent as an IN filter.
            List<String> targetList = JsonMapperUtils.parseList(algorithmTaskRecord.getTargetNames(), String.class);
            filtersConfig.setTargetFilter(new NoKeyFilter(CompareEnum.IN.getDoiaCompareValue(), targetList));
        }
        //设置metricAndTags
        MetricAndTagFilter metricAndTagFilter = new MetricAndTagFilter();
        //存在维度的话那么传递给算法下去进行处理
        List<Filter> filterList = Lists.newArrayList();
        // Each dimension condition becomes one tag filter built from its platform compare value,
        // values and key; all of them sit in a single MetricAndTagFilter together with the
        // metric-key filter.
        if (StringUtils.isNotEmpty(algorithmTaskRecord.getDimensionConfig())) {
            DimensionConfig dimensionConfig = JsonMapperUtils.parse(algorithmTaskRecord.getDimensionConfig(), DimensionConfig.class);
            if (dimensionConfig != null && CollectionUtils.isNotEmpty(dimensionConfig.getDimensionConditions())) {
                dimensionConfig.getDimensionConditions().forEach(dimensionCondition -> {
                    filterList.add(new Filter(dimensionCondition.getCompare().getDoiaCompareValue(), dimensionCondition.getValues(), dimensionCondition.getKey()));
                });
            }
        }
        // Without a dimension config the tag filter list is still set, but empty.
        metricAndTagFilter.setTagsFilter(filterList);

        metricAndTagFilter.setMetricFilter(new NoKeyFilter(CompareEnum.EQUALS.getDoiaCompareValue(), algorithmTaskRecord.getMetricKey()));

        filtersConfig.setMetricAndTagFilters(Lists.newArrayList(metricAndTagFilter));

        task.setFiltersConfig(filtersConfig);

        // These configs are the ones serialized when the record was created, so the first
        // execution time is the midnight after the record's creation, not after this send.
        task.setTimeConfig(algorithmTaskExtParam.getTimeConfig());
        task.setAggConfig(algorithmTaskExtParam.getAggConfig());
        task.setExtendConfig(algorithmTaskExtParam.getExtendConfig());
        //将任务发给算法那边进行处理
        try {
            log.info("Algorithm-addTask-isNotStream-request:{}", JsonUtils.toJSONString(task));
            Task result = taskHandleService.addTask(String.valueOf(algorithmTaskRecord.getAccountId()), String.valueOf(algorithmTaskRecord.getModifiedUserId()), task);
            log.info("Algorithm-addTask-isNotStream-response:{}", JsonUtils.toJSONString(result));
            // The platform's task id is returned so processStatusAfterSendTask can store it on the
            // record.
            return new AlgorithmTaskAddResult(true, result.getId());
        } catch (Exception e) {
            log.error("Algorithm-addTask-isNotStream-error", e);
            // A failure carries an empty task id, which is never stored.
            return new AlgorithmTaskAddResult(false, "");
        }
    }

    /**
     * 将算法任务发送完毕之后，需要进行那些相关的处理
     *
     * @param algorithmTaskRecord
     * @param algorithmTaskAddResult
     * @return void
     */
    @Override
    public void processStatusAfterSendTask(MonitorRuleEntity monitorRule, AlgorithmTaskRecord algorithmTaskRecord, AlgorithmTaskAddResult algorithmTaskAddResult) {
        // A failed send changes nothing, so the record stays pending and the rule keeps its
        // previous notify id. Past this line isSuccess is true, so each ternary below yields its
        // SUCCESS value and the taskId is always copied.
        if (!algorithmTaskAddResult.isSuccess()) return;
        // With no rule given, a blank entity only carries the ids taken from the record into
        // updateNotifyInfo.
        if (monitorRule == null) {
            monitorRule = new MonitorRuleEntity();
        }
        monitorRule.setNotifyStatus(algorithmTaskAddResult.isSuccess() ? NotifyStatusEnum.SUCCESS.getValue() : NotifyStatusEnum.PENDING.getValue());
        // Pointing the rule at this record is what lets later DELETE and STATUS_UPDATE calls find
        // it through notifyId.
        monitorRule.setNotifyId(algorithmTaskRecord.getId());
        monitorRule.setId(algorithmTaskRecord.getMetricRuleOrHealthId());
        algorithmTaskRecord.setInvokeStatus(algorithmTaskAddResult.isSuccess() ? InvokeStatusEnum.SUCCESS.getValue() : InvokeStatusEnum.PENDING.getValue());
        /* 记录修改时间 */
        algorithmTaskRecord.setModifiedTime(new Date());
        if (algorithmTaskAddResult.isSuccess()) {
            // On the stream path the task id is an empty string, since sendAlgorithmTasksNew
            // returns no platform id.
            algorithmTaskRecord.setTaskId(algorithmTaskAddResult.getTaskId());
        }
        // The rule row is updated before the record row, in two separate mapper calls.
        monitorRuleMapper.updateNotifyInfo(monitorRule.getNotifyStatus(), monitorRule.getNotifyId(), monitorRule.getId());
        // Selective update: for a partial record from changeAlgorithmTaskRecord, only the fields
        // set there and here are written.
        doiaTaksRecordMapper.updateByPrimaryKeySelective(algorithmTaskRecord);
    }

    /**
     * 新的算法调用接口，更新或者新建都调用这一个接口
     *
     * @param algorithmTaskRecord      DOIA任务
     * @param invokeAlgorithmMethodEnum invokeAlgorithmMethodEnum
     * @return {@link AlgorithmTaskAddResult}
     */
    @Override
    public AlgorithmTaskAddResult sendAlgorithmTasksNew(AlgorithmTaskRecord algorithmTaskRecord, InvokeAlgorithmMethodEnum invokeAlgorithmMethodEnum) {
        // Success only means neither RPC threw; the returned ResultEntity is logged but not
        // checked, and the task id is always empty.
        ResultEntity resultEntity = null;
        try {
            // Every value but DELETE, including SAVE_UPDATE and STATUS_UPDATE, is sent as an add
            // built from the whole record.
            if (invokeAlgorithmMethodEnum != InvokeAlgorithmMethodEnum.DELETE) {
                MetricStreamTaskVo metricStreamTaskVo = transMetricStreamTask(algorithmTaskRecord);
                log.info("AlgorithmTaskService sendAlgorithmTasksNew add request:{}", JsonMapperUtils.toJSONString(metricStreamTaskVo));
                resultEntity = metricStreamTaskService.metricStreamAddTask(metricStreamTaskVo);
                log.info("AlgorithmTaskService sendAlgorithmTasksNew add response:{}", JsonMapperUtils.toJSONString(resultEntity));
            } else {
                log.info("AlgorithmTaskService sendAlgorithmTasksNew delete request uniqueId:{},sceneId={}", algorithmTaskRecord.getAlgorithmUniqueId(), algorithmTaskRecord.getAlgorithmSceneId());
                // Deletes are addressed by unique id and scene id, not by a platform task id.
                resultEntity = metricStreamTaskService.metricStreamDeleteTask(algorithmTaskRecord.getAlgorithmUniqueId(), String.valueOf(algorithmTaskRecord.getAlgorithmSceneId()));
                log.info("AlgorithmTaskService sendAlgorithmTasksNew delete response:{}", JsonMapperUtils.toJSONString(resultEntity));
            }
            return new AlgorithmTaskAddResult(true, "");
        } catch (Exception e) {
            log.error("invoke AlgorithmTasks error", e);
            return new AlgorithmTaskAddResult(false, "");
        }
    }

    /**
     * Copies the record's routing and filter fields into the stream-task request; dimension config
     * and target names stay JSON strings.
     */
    private MetricStreamTaskVo transMetricStreamTask(AlgorithmTaskRecord algorithmTaskRecord) {
        MetricStreamTaskVo metricStreamTaskVo = new MetricStreamTaskVo();
        // The long account id goes through a String into an Integer, so a value above
        // Integer.MAX_VALUE throws NumberFormatException, which sendAlgorithmTasksNew turns into
        // an unsuccessful result.
        metricStreamTaskVo.setAccountId(Integer.valueOf(String.valueOf(algorithmTaskRecord.getAccountId())));
        metricStreamTaskVo.setAlgorithmGenericId(algorithmTaskRecord.getAlgorithmGenericId());
        metricStreamTaskVo.setSceneId(algorithmTaskRecord.getAlgorithmSceneId());
        metricStreamTaskVo.setUniqueId(algorithmTaskRecord.getAlgorithmUniqueId());
        metricStreamTaskVo.setTargetModel(algorithmTaskRecord.getModelId());
        metricStreamTaskVo.setMetricKey(algorithmTaskRecord.getMetricKey());
        metricStreamTaskVo.setScope(algorithmTaskRecord.getScope());
        metricStreamTaskVo.setTargetNames(algorithmTaskRecord.getTargetNames());
        metricStreamTaskVo.setDimensionConfig(algorithmTaskRecord.getDimensionConfig());
        metricStreamTaskVo.setIntervalSecond(algorithmTaskRecord.getIntervalSecond());
        metricStreamTaskVo.setCompareRule(algorithmTaskRecord.getCompareRule());
        metricStreamTaskVo.setTitle("DOMM");
        return metricStreamTaskVo;
    }

    /**
     * 初始化AlgorithmTaskRecord对象
     *
     * @param accountId
     * @param userId
     * @param monitorMetricRule
     * @param metadata
     * @return
     */
    private AlgorithmTaskRecord initAlgorithmTaskRecord(long accountId, long userId, MonitorMetricRule monitorMetricRule, Metadata metadata,
                                                        int invokeType, boolean oldAlgorithm) {
        // Always builds and inserts a new row; the rule is linked to it only later, by
        // processStatusAfterSendTask.
        AlgorithmTaskRecord algorithmTaskRecord = new AlgorithmTaskRecord();
        algorithmTaskRecord.setAccountId(accountId);
        algorithmTaskRecord.setModifiedUserId(userId);
        // Same unique-id form as changeAlgorithmTaskRecord, so both paths address the task by
        // METRIC_RULE plus the rule id.
        algorithmTaskRecord.setAlgorithmUniqueId(InvokeAlgorithmTypeEnum.METRIC_RULE + "-" + monitorMetricRule.getId());
        algorithmTaskRecord.setModelId(metadata.getMetricModel());
        algorithmTaskRecord.setMetricKey(metadata.getMetricCode());
        algorithmTaskRecord.setScope(monitorMetricRule.getMetricScope());
        // Target names are stored only for target scope with a non-empty list; a model-scope
        // record has none, and the offline task then filters on the model alone.
        if (ScopeEnum.TARGET.getValue() == monitorMetricRule.getMetricScope() && CollectionUtils.isNotEmpty(monitorMetricRule.getTargetNames())) {
            String s = JsonMapperUtils.toJSONString(monitorMetricRule.getTargetNames());
            algorithmTaskRecord.setTargetNames(s);
        }
        algorithmTaskRecord.setInvokeStatus(InvokeStatusEnum.PENDING.getValue());
        algorithmTaskRecord.setAlgorithmSceneId(doiaConfig.getSceneId());
        // The metric's interval text is stored as a number of seconds.
        algorithmTaskRecord.setIntervalSecond(TimeIntervalUtils.toSeconds(metadata.getMetricInterval()));
        // The monitor condition must be a MetricAlgorithmCondition; any other type throws
        // ClassCastException, which addAlgorithmTaskService only logs.
        algorithmTaskRecord.setAlgorithmGenericId(((MetricAlgorithmCondition) monitorMetricRule.getMonitorCondition()).getAlgorithmPrimaryId());
        if (monitorMetricRule.getDimensionConfig() != null) {
            algorithmTaskRecord.setDimensionConfig(JsonMapperUtils.toJSONString(monitorMetricRule.getDimensionConfig()));
        }
        algorithmTaskRecord.setCreationTime(new Date());
        algorithmTaskRecord.setModifiedTime(new Date());
        algorithmTaskRecord.setRunStatus(monitorMetricRule.getRunStatus());
        // The compare rule is stored by enum name, so a condition without one throws here.
        algorithmTaskRecord.setCompareRule(((MetricAlgorithmCondition) monitorMetricRule.getMonitorCondition()).getCompareRule().name());

        algorithmTaskRecord.setIsStream(((MetricAlgorithmCondition) monitorMetricRule.getMonitorCondition()).getInterfaceType());

        algorithmTaskRecord.setInvokeType(invokeType);

        // Only old-algorithm records get extParam, which sendAlgorithmTasks needs; stream records
        // rely on the flat fields set above.
        if (oldAlgorithm) {
            AggConfig aggConfig = new AggConfig();
            aggConfig.setAggFunc(doiaConfig.getDoiaTimeAggAggFunc());
            /* 设置对应的聚合间隔和单位 */
            aggConfig.setAggTimeNumber(TimeIntervalUtils.getAlgorithmIntervalNumber(metadata.getMetricInterval()));
            aggConfig.setAggTimeUnit(TimeIntervalUtils.getAlgorithmIntervalUnit(metadata.getMetricInterval()));

            TimeConfig timeConfig = new TimeConfig();
            DateTime dateTime = new DateTime();
            // Joda's DateTime uses the JVM default zone, so a record created at any time of day
            // gets 00:00 of the following day in that zone as its first scheduled start.
            long nextDayStartTime = dateTime.plusDays(1).withTimeAtStartOfDay().getMillis();
            /* 设置第一次的时间 */
            timeConfig.setExecStartTime(nextDayStartTime);
            // Cycle and time-frame settings come from configuration and are the same for every
            // rule.
            timeConfig.setCycleUnit(doiaConfig.getDoiaCycleUnit());
            timeConfig.setCycleNumber(doiaConfig.getDoiaCycleNumber());
            timeConfig.setTimeFrameUnit(doiaConfig.getDoiaTimeFrameUnit());
            timeConfig.setTimeFrameNumber(doiaConfig.getDoiaTimeFrameNumber());
            /* 默认为是立刻执行 */
            timeConfig.setNowExecute(true);

            ExtendConfig extendConfig = new ExtendConfig();
            DataProcessing dataProcessing = new DataProcessing();
            if (((MetricAlgorithmCondition) monitorMetricRule.getMonitorCondition()).getAlgorithm() == AlgorithmEnum.BASELINE) {//如果是基线算法才需要设置预测未来点
                dataProcessing.setForecastTimeUnit(doiaConfig.getDoiaForecastTimeUnit());
                dataProcessing.setForecastTimeNumber(doiaConfig.getDoiaForecastTimeNumber());
            }
            // Algorithms other than baseline still get a DataProcessing attached, just without
            // forecast settings.
            extendConfig.setDataProcessing(dataProcessing);

            /* 设置算法扩展参数 */
            AlgorithmTaskExtParam algorithmTaskExtParam = new AlgorithmTaskExtParam();
            algorithmTaskExtParam.setMetricAlgorithmCondition((MetricAlgorithmCondition) monitorMetricRule.getMonitorCondition());
            algorithmTaskExtParam.setAggConfig(aggConfig);
            algorithmTaskExtParam.setTimeConfig(timeConfig);
            algorithmTaskExtParam.setExtendConfig(extendConfig);

            // The whole condition, parameters JSON included, is frozen into extParam at insert
            // time; later rule edits reach the platform only through a new record.
            algorithmTaskRecord.setExtParam(JsonMapperUtils.toJSONString(algorithmTaskExtParam));
        }

        doiaTaksRecordMapper.insertSelective(algorithmTaskRecord);
        return algorithmTaskRecord;
    }

    /**
     * 判断作用范围
     *
     * @param monitorMetricRule       监控规则
     * @param monitorStrategyInfoById 监控策略
     * @param metricMetadataInfoById  指标
     */
    private void judgeScope(MonitorMetricRule monitorMetricRule, MonitorStrategy monitorStrategyInfoById, Metadata metricMetadataInfoById) {
        /*
         * 作用范围判断规则：指标任务：
         * 1.指标为model级别
         * 1.1 策略为设备或关联，则监控规则在设备上，且作用范围是单个设备。
         * 1.2 策略为模型，则监控范围在模型上，做用范围是所有设备 2.指标为target级别
         * 2.1 策略为模型，则监控规则在设备上，监控范围为在指标的设备上。
         * 2.2 策略为设备，则监控规则在设备上，且作用范围是单个设备。
         * 2.3 策略为关联，则监控规则在设备上，且作用范围是指标和策略的关联设备范围。
         */

        int scope = 1;
        // Every branch below assigns scope, so the initial 1 never survives; the list starts
        // empty, so a strategy or metric without targets yields a scope with no targets.
        List<TargetResource> targetList = Lists.newArrayList();
        //指标为model级别
        if (ScopeEnum.MODEL.getValue() == metricMetadataInfoById.getMetricScope()) {
            //策略为设备或关联，则监控规则在设备上，且作用范围是单个设备。
            if (StrategyScopeEnum.TARGET.getValue() == monitorStrategyInfoById.getStrategyScope() ||
                    StrategyScopeEnum.RELATION.getValue() == monitorStrategyInfoById.getStrategyScope()) {
                // E.g. a model-level metric under a target strategy with hosts A and B gives
                // target scope with A and B, each as a TargetResource whose third field is null.
                scope = ScopeEnum.TARGET.getValue();
                //且作用范围是单个设备。
                if (CollectionUtils.isNotEmpty(monitorStrategyInfoById.getTargetList())) {
                    for (MonitorStrategyTarget t : monitorStrategyInfoById.getTargetList()) {
                        targetList.add(new TargetResource(t.getTargetId(), t.getTargetName(), null));
                    }
                }
            } else {//策略为模型，则监控范围在模型上，作用范围是所有设备
                // Model strategy on a model-level metric: model scope and an empty target list, so
                // the task covers the whole model.
                scope = ScopeEnum.MODEL.getValue();
            }
        } else {//2.指标为target级别
            //监控规则在设备上，scope设置为target
            scope = ScopeEnum.TARGET.getValue();
            if (ScopeEnum.MODEL.getValue() == monitorStrategyInfoById.getStrategyScope()) {
                //2.1 策略为模型，则监控规则在设备上，监控范围为在指标的所有设备上。
                if (CollectionUtils.isNotEmpty(metricMetadataInfoById.getTargetList())) {
                    // The metric's own list object becomes the rule's target list; it is not
                    // copied.
                    targetList = metricMetadataInfoById.getTargetList();
                }
            } else {
                //2.2 策略为设备，则监控规则在设备上，且作用范围是单个设备。
                //2.3 策略为关联，则监控规则在设备上，且作用范围是指标和策略的关联设备范围。
                if (CollectionUtils.isNotEmpty(monitorStrategyInfoById.getTargetList()) && CollectionUtils.isNotEmpty(metricMetadataInfoById.getTargetList())) {
                    // Intersection by target id: only strategy targets also bound to the metric
                    // are kept, under the strategy's names. E.g. strategy {A,B} and metric {B,C}
                    // give [B]; if either list is empty the result is empty.
                    List<String> collect = metricMetadataInfoById.getTargetList().stream().map(Target::getTargetId).collect(Collectors.toList());
                    for (MonitorStrategyTarget t : monitorStrategyInfoById.getTargetList()) {
                        if (collect.contains(t.getTargetId())) {
                            targetList.add(new TargetResource(t.getTargetId(), t.getTargetName(), null));
                        }
                    }
                }
            }
        }
        // Results are written back onto the rule; nothing is returned.
        monitorMetricRule.setMetricScope(scope);
        monitorMetricRule.setTargetList(targetList);
    }

    /**
     * 获取健康度任务
     *
     * @param monitorRuleParam
     * @return
     */
    @Override
    public Set<CallChainNodeInfo> listHealthByShard(MonitorRuleParam monitorRuleParam) {
        // Collects one CallChainNodeInfo per node of every call chain whose scene is a listed
        // service, narrowed by the shard values the mapper receives in the parameter. A HashSet
        // holds them, so repeats merge as far as CallChainNodeInfo's equals allows.
        Set<CallChainNodeInfo> callChainNodeInfoList = Sets.newHashSet();
        //获取所有服务
        PageResponseVo pageResponseVo = resourceService.getCiList(110L, metricScene, null, null, null, null);
        // ci_id is read as an object and turned into text, so typology scene ids must match that
        // text form for the grouping below to pair them.
        List<Map<String, Object>> ciList = pageResponseVo.getList();
        //所有服务的id
        List<String> ciIds = ciList.stream().map(m -> String.valueOf(m.get("ci_id"))).collect(Collectors.toList());
        //根据分片和服务id获取拓扑
        List<CallChainTypology> callChainTypologyList = callChainTypologyMapper.listSceneByShard(monitorRuleParam, ciIds);
        // Grouping by scene id lets each service fetch its typologies with one map lookup.
        Map<String, List<CallChainTypology>> collect = callChainTypologyList.stream().collect(Collectors.groupingBy(CallChainTypology::getSceneId));
        ciList.stream().forEach(m -> {
            Scene scene = new Scene();
            List<CallChainTypology> callChainTypologys = collect.get(String.valueOf(m.get("ci_id")));
            // Services without typologies contribute nothing.
            if (CollectionUtils.isNotEmpty(callChainTypologys)) {
                List<String> callChainIds = callChainTypologys.stream().map(CallChainTypology::getCallChainId).collect(Collectors.toList());
                scene.setCallChainIds(callChainIds);
                scene.setCallChainTypologies(callChainTypologys);
                scene.getCallChainTypologies().stream().forEach(c -> {
                    // Walks the chain's node tree from its root, tagging every node with this
                    // chain's id.
                    forEachCallChainNode(callChainNodeInfoList, c.getCallChainNode(), c.getCallChainId());
                });
            }
        });
        return callChainNodeInfoList;
    }

    /**
     * 获取需要调用notify的算法任务
     *
     * @param startTime
     * @param endTime
     * @return
     */
    @Override
    public List<AlgorithmTaskRecord> selectInvokeAlgorithmTask(long startTime, long endTime) {
        // Returns records whose invoke status is 0 and whose creation time lies within the given
        // millisecond bounds, both ends included.
        Example example = new Example(AlgorithmTaskRecord.class);
        Example.Criteria criteria = example.createCriteria();
        criteria.andEqualTo("invokeStatus", 0);
        criteria.andGreaterThanOrEqualTo("creationTime", new Date(startTime));
        criteria.andLessThanOrEqualTo("creationTime", new Date(endTime));
        return doiaTaksRecordMapper.selectByExample(example);
    }

    /**
     * 更新健康度或者监控规则的调用notify算法的状态信息
     *
     * @param algorithmTaskRecord
     * @param isInvokeSuccess
     * @return void
     */
    @Override
    public void updateHealthOrRuleByNotifyAlgorithm(AlgorithmTaskRecord algorithmTaskRecord, boolean isInvokeSuccess) {
        // An unsuccessful invoke leaves both record and rule untouched.
        if (!isInvokeSuccess) return;
        //更新doia任务调用记录状态
        algorithmTaskRecord.setModifiedTime(new Date());
        algorithmTaskRecord.setInvokeStatus(InvokeStatusEnum.SUCCESS.getValue());
        // Selective update, so only modified time and invoke status are added to whatever else the
        // caller set on the record.
        doiaTaksRecordMapper.updateByPrimaryKeySelective(algorithmTaskRecord);
        //更新监控规则的notify状态，修改monitor_rule状态
        String uniqueId = algorithmTaskRecord.getAlgorithmUniqueId();
        // Unique ids look like METRIC_RULE-42: the part before the first dash selects the type and
        // the part after it is the rule id. An id without a dash throws
        // ArrayIndexOutOfBoundsException, and a non-numeric tail throws NumberFormatException.
        String type = uniqueId.split("-")[0];
        //获取这个离线任务对应的是哪个健康度或者规则对象
        Long id = Long.valueOf(uniqueId.split("-")[1]);

        // Only metric-rule records touch the monitor rule table; other types only get their record
        // updated.
        if (type.equals(InvokeAlgorithmTypeEnum.METRIC_RULE.name())) {
            MonitorRuleEntity monitorRuleEntity = new MonitorRuleEntity();
            monitorRuleEntity.setId(id);
            monitorRuleEntity.setNotifyStatus(InvokeStatusEnum.SUCCESS.getValue());
            /* 更新notify状态 */
            monitorRuleMapper.updateNotifyInfo(InvokeStatusEnum.SUCCESS.getValue(), algorithmTaskRecord.getId(), id);
        }
    }

    /**
     * 获取最新的通知doia信息
     *
     * @param algorithmTaskRecord
     * @return
     */
    @Override
    public AlgorithmTaskRecord obtainLatestInfoNotifyDoia(AlgorithmTaskRecord algorithmTaskRecord) {
        // Only rule records are refreshed; others come back unchanged. The refresh repeats
        // initAlgorithmTaskRecord's derivation from the current rule, strategy and metric, and it
        // mutates and returns the same object without saving it.
        if (algorithmTaskRecord.isRule()) {//如果是规则的话
            Long id = algorithmTaskRecord.getMetricRuleOrHealthId();
            MonitorRuleEntity entity = new MonitorRuleEntity();
            entity.setId(id);
            entity.setAccountId(algorithmTaskRecord.getAccountId());
            // Rows are loaded even if deleted, so rules removed after the record was written still
            // resolve; a null result fails on the next line.
            MonitorRule monitorRule = monitorRuleMapper.getMonitorRuleByIdContainDelete(entity);
            MonitorStrategy monitorStrategyInfoById = monitorStrategyMapper.getMonitorStrategyInfoById(monitorRule.getMonitorStrategyId());
            Metadata metadata = new Metadata();
            metadata.setId(monitorRule.getMetricId());
            metadata.setAccountId(algorithmTaskRecord.getAccountId());
            Metadata metricMetadataInfoById = metadataMapper.getMetricMetadataInfoByIdContainDelete(metadata);
            MonitorMetricRule monitorMetricRule = new MonitorMetricRule();
            monitorMetricRule.setRuleType(monitorRule.getRuleType());
            BeanUtils.copyProperties(metricMetadataInfoById, monitorMetricRule);
            BeanUtils.copyProperties(monitorRule, monitorMetricRule);
            judgeScope(monitorMetricRule, monitorStrategyInfoById, metricMetadataInfoById);
            algorithmTaskRecord.setScope(monitorMetricRule.getMetricScope());
            // Unlike initAlgorithmTaskRecord, target names are written for any target scope, even
            // an empty list.
            if (ScopeEnum.TARGET.getValue() == monitorMetricRule.getMetricScope()) {
                String s = JsonMapperUtils.toJSONString(monitorMetricRule.getTargetNames());
                algorithmTaskRecord.setTargetNames(s);
            }
            algorithmTaskRecord.setAlgorithmGenericId(((MetricAlgorithmCondition) monitorMetricRule.getMonitorCondition()).getAlgorithmPrimaryId());
            if (monitorMetricRule.getDimensionConfig() != null) {
                algorithmTaskRecord.setDimensionConfig(JsonMapperUtils.toJSONString(monitorMetricRule.getDimensionConfig()));
            }
            algorithmTaskRecord.setModifiedTime(new Date());
            algorithmTaskRecord.setRunStatus(monitorRule.getRunStatus());
        }
        return algorithmTaskRecord;
    }

    /**
     * 更新算法参数
     */
    @Override
    public String updateAlgorithmParam(String algorithmEnglishName, String algorithmParameter, String metricInterval, int type) {
        // The input comes back unchanged for any algorithm other than baseline, for an empty list,
        // and when parsing fails.
        String algorithmParameterStr = algorithmParameter;
        try {
            if (AlgorithmEnum.BASELINE.getAlgorithmEnglishName().equals(algorithmEnglishName)) {
                // Only these keys are rewritten; other parameter entries keep their values.
                List<String> updateKey = Lists.newArrayList("grain", "train_grain", "training_days", "forecast_period", "run_mode");
                // The parameter JSON must be a list of string maps; entries are rewritten in
                // place, key by key, and the whole list is serialized again.
                List<Map<String, String>> paramMap = JsonMapperUtils.getMapper().readValue(algorithmParameter, new TypeReference<List<Map<String, String>>>() {
                });
                if (CollectionUtils.isNotEmpty(paramMap)) {
                    paramMap.stream().forEach(p -> {
                        p.entrySet().stream().forEach(e -> {
                            if (updateKey.contains(e.getKey())) {
                                switch (e.getKey()) {
                                    case "grain":
                                        /*粒度，按指标采集间隔转换*/
                                        e.setValue(TimeIntervalUtils.transformAlgorithmInterval(metricInterval));
                                        break;
                                    case "train_grain":
                                        /*训练粒度，按指标采集间隔转换*/
                                        e.setValue(TimeIntervalUtils.transformAlgorithmInterval(metricInterval));
                                        break;
                                    case "training_days":
                                        /*训练天数*/
                                        e.setValue(String.valueOf(doiaConfig.getBaselineTrainingDays()));
                                        break;
                                    case "forecast_period":
                                        /*预测周期*/
                                        e.setValue(doiaConfig.getBaselineForecastPeriod());
                                        break;
                                    case "run_mode": //运行模式
                                        // Type 3 forces detect mode; every other type takes the
                                        // configured run mode. E.g. with type 3 an entry
                                        // {"run_mode":"x"} becomes {"run_mode":"detect"}.
                                        if (type == 3) {//预览的算法
                                            e.setValue("detect");
                                        } else {
                                            e.setValue(doiaConfig.getBaselineRunMode());
                                        }
                                        break;
                                }
                            }
                        });
                    });
                    algorithmParameterStr = JsonMapperUtils.toJSONString(paramMap);
                }
            }
        } catch (Exception e) {
            // Errors are only logged, and the caller still gets the original string.
            log.error("updateAlgorithmParam fail, error is {}", e);
        }
        return algorithmParameterStr;
    }

    /**
     * 根据sensitivity获取宽度
     */
    public double getWidth(int sensitivity) {
        // Maps sensitivity 1 to 5 to a rising width fraction; any other value, including 0, falls
        // back to the level-3 width of 0.997.
        switch (sensitivity) {
            case 1:
                return 0.683;
            case 2:
                return 0.954;
            case 3:
                return 0.997;
            case 4:
                return 0.99993;
            case 5:
                return 0.99999;
            default:
                return 0.997;
        }
    }

    /**
     * callChainNode与callChainId封装成callChainNodeInfo，放到list中
     *
     * @param callChainNodeInfoList
     * @param callChainNode
     * @param callChainId
     */
    public void forEachCallChainNode(Set<CallChainNodeInfo> callChainNodeInfoList, CallChainNode callChainNode, String callChainId) {
        // Depth-first, parent before children; every node in the subtree gets the same chain id,
        // and recursion goes as deep as the tree.
        callChainNodeInfoList.add(new CallChainNodeInfo(callChainId, callChainNode.getNodeId()));
        if (CollectionUtils.isNotEmpty(callChainNode.getChildNodeList())) {
            callChainNode.getChildNodeList().stream().forEach(c -> {
                forEachCallChainNode(callChainNodeInfoList, c, callChainId);
            });
        }
    }

    /**
     * Builds target name, 的, metric name, the optional dimension text and a suffix chosen by type.
     * E.g. target host1, metric CPU, type 2 and no dimension give host1的CPU指标的告警阈值; types other
     * than 1, 2 and 3 get the generic suffix. A null target name is appended as the text null.
     */
    @Override
    public String getTitle(String targetName, String metricName, int type, DimensionData dimensionData) {
        StringBuilder title = new StringBuilder();
        title.append(targetName).append("的");
        title.append(metricName);
        if (null != dimensionData) {
            title.append(dimensionData.getDimensionMapStr());
        }
        switch (type) {
            case 1:
                title.append("指标的监控阈值");
                break;
            case 2:
                title.append("指标的告警阈值");
                break;
            case 3:
                title.append("指标的预览阈值");
                break;
            default:
                title.append("指标的阈值");
        }
        return title.toString();
    }

    /**
     * Joins the configured origin, type and id with dashes, e.g. origin X, type RULE and id 5 give
     * X-RULE-5.
     */
    @Override
    public String getTaskGroup(String type, long id) {
        // 来源-类型-ID
        return doiaConfig.getOrigin() + "-" + type + "-" + id;
    }

    /**
     * Hashes model, metric, target, dimension JSON and algorithm id, joined by underscores, into a
     * 32-character MD5 hex string, so the same inputs always give the same id. E.g. m, k, t, no
     * dimension and g hash the text m_k_t_{}_g.
     */
    @Override
    public String getAlgorithmTaskId(String modelId, String metricKey, String targetName, String algorithmPrimaryId, String dimensionConditionJson) {
        dimensionConditionJson = StringUtils.defaultIfBlank(dimensionConditionJson, "{}");
        // 模型id_指标key_实例id_维度_算法通用包id
        StringBuilder taskIdSB = new StringBuilder(modelId).append(SPLITSTR).append(metricKey).append(SPLITSTR).append(targetName);
        // After the default above this text is never empty, so the dimension part is always
        // present, as {} when none was given.
        if (StringUtils.isNotEmpty(dimensionConditionJson)) {
            taskIdSB.append(SPLITSTR).append(dimensionConditionJson).toString();
        }
        taskIdSB.append(SPLITSTR).append(algorithmPrimaryId);
        String md5 = DigestUtils.md5Hex(taskIdSB.toString());
        log.debug("AlgorithmTaskService getAlgorithmTaskId taskId is [{}]", md5);
        return md5;
    }

    /**
     * Joins task id, metric name and the algorithm's display name with underscores, e.g. abc, cpu
     * and an algorithm named N give abc_cpu_N.
     */
    @Override
    public String getAlgorithmTitle(String algorithmTaskId, String metricName, AlgorithmEnum algorithm) {
        return new StringBuilder(algorithmTaskId).append(SPLITSTR).append(metricName).append(SPLITSTR).append(algorithm.getAlgorithmName()).toString();
    }

    /**
     * Chooses the SQL template and table by isCallChain: call-chain data is addressed by chain id
     * and node id, other data by target model and name. callChainNodeInfo is read only in the
     * call-chain case. Both cases share the database, interval in seconds, metric key and time
     * range.
     */
    @Override
    public AlgorithmData initAlgorithmData(int metricType, String metricInterval, String targetModel, String targetName, String metricKey, long startTime,
                                           long endTime, boolean isCallChain, CallChainNodeInfo callChainNodeInfo) {
        AlgorithmData algorithmData = new AlgorithmData();
        if (isCallChain) {
            algorithmData.setSql(MetricTypeEnum.getMetricTypeEnumByValue(metricType).getCallChainMetricDataSql());
            algorithmData.setCallChainId(callChainNodeInfo.getCallChainId());
            algorithmData.setNodeId(callChainNodeInfo.getNodeId());
            algorithmData.setTableName(callChainAggregationMetricTable);
        } else {
            algorithmData.setSql(MetricTypeEnum.getMetricTypeEnumByValue(metricType).getMetricDataSql());
            algorithmData.setTargetModel(targetModel);
            algorithmData.setTargetName(targetName);
            algorithmData.setTableName(ckMetricTableName);
        }
        algorithmData.setDbName(ckDbName);
        algorithmData.setInterval(TimeIntervalUtils.toSeconds(metricInterval));
        algorithmData.setMetricKey(metricKey);
        algorithmData.setStartTime(startTime);
        algorithmData.setEndTime(endTime);
        return algorithmData;
    }

    /**
     * Builds one AND clause per condition for ClickHouse: a tag that is a JSON string is compared
     * by its text, any other tag by its raw JSON. E.g. key env and value prod give AND
     * if(JSONType(metric_tags, 'env') = 'String', JSONExtractString(metric_tags, 'env'),
     * JSONExtractRaw(metric_tags, 'env')) = 'prod'. No conditions give an empty string.
     */
    @Override
    public String getDimensionConditionSql(List<DimensionCondition> dimensionConditions) {
        StringBuilder dimensionConditionSqlStringBuilder = new StringBuilder("");
        if (CollectionUtils.isNotEmpty(dimensionConditions)) {
            dimensionConditions.stream().forEach(d -> {
                dimensionConditionSqlStringBuilder.append(" AND if(JSONType(metric_tags, '").append(escapeSqlLiteral(d.getKey())).append("') = 'String', JSONExtractString(metric_tags, '").append(escapeSqlLiteral(d.getKey()))
                        .append("'), JSONExtractRaw(metric_tags, '").append(escapeSqlLiteral(d.getKey())).append("')) = '").append(escapeSqlLiteral(d.getValues())).append("' ");
            });
        }
        return dimensionConditionSqlStringBuilder.toString();
    }

    /**
     * 转义SQL字符串字面量中的反斜杠和单引号
     */
    private String escapeSqlLiteral(Object value) {
        // Backslashes are doubled first and quotes escaped second; in the other order, the
        // backslash added before each quote would itself be doubled. E.g. it's becomes it\'s, and
        // a null value becomes the text null.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * 同步调用算法
     *
     * @param accountId       账号id
     * @param graphQueryVo    参数
     * @param metricMetadataInfoById 指标
     * @return
     */
    @Override
    public List<AlgorithmResult> synchronousCallAlgorithm(long accountId, GraphQueryVo graphQueryVo, MetricMetadata metricMetadataInfoById) {
        // The task's scene comes from the condition, while the algorithm package below is always
        // given the forecasting scene.
        SyncTask syncTask = new SyncTask();
        syncTask.setScene(graphQueryVo.getMetricAlgorithmCondition().getAlgorithmScene());
        syncTask.setBizSceneId(doiaConfig.getSceneId());
        syncTask.setAccountId(String.valueOf(accountId));
        syncTask.setTagsJsonMatch(true);
        String dataSourceId = "";
        try {
            // A failed data-source lookup stops the call before anything is sent.
            dataSourceId = initMetricDataSourceService.getDoiaDataSourceId(String.valueOf(accountId));
        } catch (Exception e) {
            log.error("InitMetricDataSourceService addDoiaDataSource exception", e);
            throw new BaseException(e);
        }
        syncTask.setDataSourceId(dataSourceId);

        //外层需要预测多久之后的趋势
        DataProcessing dataProcessing = new DataProcessing();
        dataProcessing.setForecastTimeNumber(doiaConfig.getDoiaForecastTimeNumber());
        dataProcessing.setForecastTimeUnit(doiaConfig.getDoiaForecastTimeUnit());

        //这个方法的时候需要封装一下数据
        DataCoordinate dataCoordinate = new DataCoordinate();
        dataCoordinate.setMetric(graphQueryVo.getMetricKey());
        dataCoordinate.setModel(graphQueryVo.getModelId());
        dataCoordinate.setTarget(graphQueryVo.getTargetName());
        //计算绘图的话那么应该传递多个维度筛选，因此这里加上维度信息
        dataCoordinate.setTags(graphQueryVo.getMetricTags());
        syncTask.setDataCoordinate(dataCoordinate);

        //需要聚合间隔，这个是为了和离线保持一致的数据所以进行配置聚合函数
        AggConfig aggConfig = new AggConfig();
        aggConfig.setAggFunc(doiaConfig.getDoiaTimeAggAggFunc());
        aggConfig.setAggTimeNumber(TimeIntervalUtils.getAlgorithmIntervalNumber(metricMetadataInfoById.getMetricInterval()));
        aggConfig.setAggTimeUnit(TimeIntervalUtils.getAlgorithmIntervalUnit(metricMetadataInfoById.getMetricInterval()));
        syncTask.setAggConfig(aggConfig);
        syncTask.setNeedSave(false);

        //调用算法包的时候也需要调用算法包进行封装
        AlgorithmGeneric algorithmGeneric = new AlgorithmGeneric();
        algorithmGeneric.setScene("forecasting");
        algorithmGeneric.setAlgorithmId(graphQueryVo.getMetricAlgorithmCondition().getAlgorithmPrimaryId());
        algorithmGeneric.setAlgorithmName(graphQueryVo.getMetricAlgorithmCondition().getAlgorithmEnglishName());
        algorithmGeneric.setAlgorithmVersion(graphQueryVo.getMetricAlgorithmCondition().getAlgorithmVersion());
        algorithmGeneric.setParametersJson(graphQueryVo.getMetricAlgorithmCondition().getParametersJson());
        //会根据这个配置，调度对数据源进行读取
        TimeConfig timeConfig = new TimeConfig(graphQueryVo.getStartTime(), graphQueryVo.getEndTime());
        // For DW_TIMA_DETECT the read window starts earlier to cover training: base_days days
        // (default 7) plus half_win_d intervals (default 15). E.g. a 60-second metric with the
        // defaults starts 604,800,000 + 900,000 ms before the requested start. These values are
        // parsed before the try, so a non-numeric one throws NumberFormatException unwrapped.
        if (AlgorithmEnum.DW_TIMA_DETECT.getAlgorithmEnglishName().equals(graphQueryVo.getMetricAlgorithmCondition().getAlgorithmEnglishName())) {
            Integer trainDay = 7;
            Integer halfWinDay = 15;
            //基于训练天数重新计算开始时间
            for (AlgorithmGenericParameter ap : algorithmGeneric.getParameters()) {
                if (ap.getName().equals("base_days")) {
                    trainDay = Integer.parseInt(ap.getValue());
                } else if (ap.getName().equals("half_win_d")) {
                    halfWinDay = Integer.valueOf(ap.getValue());
                }
            }
            Metadata metadata = new Metadata();
            metadata.setId(graphQueryVo.getMetricId());
            metadata.setAccountId(accountId);
            long intervalSecond = TimeIntervalUtils.toSeconds(metricMetadataInfoById.getMetricInterval());
            timeConfig.setStartTime(graphQueryVo.getStartTime() - trainDay * 24L * 3600 * 1000 - halfWinDay * intervalSecond * 1000);
        } else if (AlgorithmEnum.BASELINE.getAlgorithmEnglishName().equals(graphQueryVo.getMetricAlgorithmCondition().getAlgorithmEnglishName())) {
            List<AlgorithmGenericParameter> parameters = algorithmGeneric.getParameters();
            // The window length in whole hours, truncated: 50 hours gives training_days 2d, 5
            // hours gives 5h and 30 minutes gives 0h; check_param is always set to False.
            long hours = (graphQueryVo.getEndTime() - graphQueryVo.getStartTime()) / (1000 * 60 * 60);
            for (AlgorithmGenericParameter ap : parameters) {
                if (ap.getName().equals("check_param")) {
                    ap.setValue("False");
                }
                if (hours >= 24l) {
                    long days = hours / 24l;
                    if (ap.getName().equals("training_days")) {
                        ap.setValue(days + "d");
                    }
                } else {
                    if (ap.getName().equals("training_days")) {
                        ap.setValue(hours + "h");
                    }
                }
            }
            algorithmGeneric.setParameters(parameters);
        }
        //把时间信息进行封装
        syncTask.setTimeConfig(timeConfig);

        List<AlgorithmGeneric> algorithmGenerics = new ArrayList<>();
        algorithmGenerics.add(algorithmGeneric);
        syncTask.setAlgorithmGenerics(algorithmGenerics);

        TuningBenchResult tuningBenchResult = new TuningBenchResult();

        /* 设置好参数调用doia那块的接口 */
        List<AlgorithmResult> algorithmResultsList = Lists.newArrayList();
        try {
            log.info("algorithmCallService-synchronousCallAlgorithm-req:{}", syncTask);
            tuningBenchResult = algorithmCallService.synchronousCallAlgorithm(syncTask);
            // Only success and warning count; any other status raises BaseException with the
            // platform's message, converted to text by UnicodeUtil.
            if (!"success".equals(tuningBenchResult.getStatus()) && !"warning".equals(tuningBenchResult.getStatus())) {
                // 失败抛出异常
                log.error("AlgorithmCallService synchronousCallAlgorithm fail, result [{}]");
                throw new BaseException(1020005L, new String[]{UnicodeUtil.toString(tuningBenchResult.getMessage_ZH())});
            }
            List<List<Double>> seriesDataList = new ArrayList<>();
            List<List<Double>> baselineList = new ArrayList<>();
            List<List<Double>> upperList = new ArrayList<>();
            List<List<Double>> lowerList = new ArrayList<>();
            // The result data is read by scene: anomaly_detection gives processed data with
            // baseline and bounds, and any other scene gives the fitted forecast series.
            if (graphQueryVo.getMetricAlgorithmCondition().getAlgorithmScene().equals("anomaly_detection")) {
                DetectionDrawingData detectionDrawingData = (DetectionDrawingData) (Object) tuningBenchResult.getData();
                seriesDataList = detectionDrawingData.getProcessedData();
                baselineList = detectionDrawingData.getBaseline();
                upperList = detectionDrawingData.getUpper();
                lowerList = detectionDrawingData.getLower();
            } else {
                ForecastDrawingData forecastDrawingData = (ForecastDrawingData) (Object) tuningBenchResult.getData();
                seriesDataList = forecastDrawingData.getSeriesData();
                baselineList = forecastDrawingData.getFitBaseline();
                upperList = forecastDrawingData.getFitUpper();
                lowerList = forecastDrawingData.getFitLower();
            }

            // The four series are read by index, each point as [timestamp, value], so they must be
            // aligned and at least as long as the data series; points whose upper bound is null
            // are skipped.
            for (int i = 0; i < seriesDataList.size(); i++) {
                if (upperList.get(i).get(1) != null) {
                    Double timestamp = seriesDataList.get(i).get(0);
                    Double value = seriesDataList.get(i).get(1);

                    Double up = upperList.get(i).get(1);
                    Double down = lowerList.get(i).get(1);
                    Double yhat = baselineList.get(i).get(1);
                    // Anomaly is 1 when the condition's compare rule flags the value against the
                    // bounds.
                    Integer anomaly = graphQueryVo.getMetricAlgorithmCondition().getCompareRule().compareAlgorithmValue(value, up, down) ? 1 : 0;

                    AlgorithmResult algorithmResult = new AlgorithmResult();

                    // Baseline points are stored as fit results with scene and forecast code;
                    // TIMA_DETECT, VALVE and DW_TIMA_DETECT all use the TIMA_DETECT result type
                    // and a detection result whose timestamp is text. Any other algorithm gets
                    // only the result time.
                    if (graphQueryVo.getMetricAlgorithmCondition().getAlgorithmEnglishName().equals(AlgorithmEnum.BASELINE.getAlgorithmEnglishName())) {
                        algorithmResult.setForecastCode("FIT");
                        algorithmResult.setScene(AlgorithmSceneEnum.FORECASTING.value());
                        AlgorithmFitResult algorithmFitResult = new AlgorithmFitResult(timestamp, value, up, down, yhat, anomaly);
                        String dataJson = JSON.toJSONString(algorithmFitResult);
                        algorithmResult.setDataJson(dataJson);
                        algorithmResult.setAlgorithmResultType(AlgorithmEnum.BASELINE.getAlgorithmResultType());
                    } else if (graphQueryVo.getMetricAlgorithmCondition().getAlgorithmEnglishName().equals(AlgorithmEnum.TIMA_DETECT.getAlgorithmEnglishName())) {
                        algorithmResult.setAlgorithmResultType(AlgorithmEnum.TIMA_DETECT.getAlgorithmResultType());
                        AlgorithmDetectionResult algorithmDetectionResult = new AlgorithmDetectionResult(LocalStringUtil.double2Str(timestamp), value, up, down, yhat, anomaly);
                        String dataJson = JSON.toJSONString(algorithmDetectionResult);
                        algorithmResult.setDataJson(dataJson);
                    } else if (graphQueryVo.getMetricAlgorithmCondition().getAlgorithmEnglishName().equals(AlgorithmEnum.VALVE.getAlgorithmEnglishName())) {
                        algorithmResult.setAlgorithmResultType(AlgorithmEnum.TIMA_DETECT.getAlgorithmResultType());
                        AlgorithmDetectionResult algorithmDetectionResult = new AlgorithmDetectionResult(LocalStringUtil.double2Str(timestamp), value, up, down, yhat, anomaly);
                        String dataJson = JSON.toJSONString(algorithmDetectionResult);
                        algorithmResult.setDataJson(dataJson);
                    } else if (graphQueryVo.getMetricAlgorithmCondition().getAlgorithmEnglishName().equals(AlgorithmEnum.DW_TIMA_DETECT.getAlgorithmEnglishName())) {
                        algorithmResult.setAlgorithmResultType(AlgorithmEnum.TIMA_DETECT.getAlgorithmResultType());
                        AlgorithmDetectionResult algorithmDetectionResult = new AlgorithmDetectionResult(LocalStringUtil.double2Str(timestamp), value, up, down, yhat, anomaly);
                        String dataJson = JSON.toJSONString(algorithmDetectionResult);
                        algorithmResult.setDataJson(dataJson);
                    }
                    // Fractional milliseconds are dropped.
                    algorithmResult.setAlgorithmResultTime(timestamp.longValue());
                    algorithmResultsList.add(algorithmResult);
                }
            }
            return algorithmResultsList;

        } catch (BaseException e) {
            log.error("AlgorithmCallService synchronousCallAlgorithm exception [{}]", e);
            throw e;
        } catch (com.ixnodor.doia.platform.model.BaseException e) {
            log.error("AlgorithmCallService synchronousCallAlgorithm exception [{}]", e);
            // A missing-data-source reply drops the cached data-source id key from Redis and tells
            // the user to retry; other platform errors are wrapped with their message.
            if (e.getCode().equals("800012") || e.getMessage().equals("未查询到数据源")) {
                if (redisUtil.hasKey("domm_doia_dataSourceId")) {
                    redisUtil.del("domm_doia_dataSourceId");
                }
                throw new BaseException(1020005L, new String[]{e.getMessage() + ",请再次重试！"});
            } else {
                throw new BaseException(1020005L, new String[]{e.getMessage()});
            }
        } catch (Exception e) {
            // Anything else, e.g. a ClassCastException on unexpected result data, is wrapped as
            // BaseException 1020005.
            log.error("AlgorithmCallService synchronousCallAlgorithm exception [{}]", e);
            throw new BaseException(1020005L, new String[]{e.getMessage()});
        }
    }

    /**
     * Turns the distance of value from yhat into a score a, then maps it through a falling
     * sigmoid: health = 100 / (1 + e^(2(a − 3.7))). a = 0 gives about 99.94, a = 3.7 gives 50 and
     * a = 5 gives about 6.9; a value equal to yhat returns exactly 100. Algorithms outside both
     * cases keep a = 0. If the name lookup yields null, the switch throws NullPointerException,
     * rethrown as BaseException.
     */
    @Override
    public double computeAiHealth(double value, double valueYhat, double valueYhatUpper, double valueYhatLower, String algorithm) {
        Double health = null;
        try {
            Double a = 0D;
            switch (AlgorithmEnum.getAlgorithmEnumByAlgorithmEnglishName(algorithm)) {
                case BASELINE:
                case TIMA_DETECT:
                case DW_TIMA_DETECT:
                    //基线算法等健康度计算
                    if (value != valueYhat) {
                        // a keeps its sign: a value below yhat gives a negative a and health above
                        // 99.94, while one above it lowers health. The maths is in doubles, so a
                        // zero-width band yields infinity or NaN rather than an exception.
                        a = Math.abs(doiaConfig.getBaseLineCoefficient()) * (value - valueYhat) / (valueYhatUpper - valueYhatLower);
                    } else {
                        health = 100D;
                        return health;
                    }
                    break;
                case VALVE:
                    Double valueYhatBoutary;
                    // VALVE measures against the bound on the value's side of yhat and takes the
                    // absolute value, so both directions lower health alike. E.g. yhat 50, upper
                    // 70, value 60 and coefficient 1 give a = 10 / 20 = 0.5.
                    if (value > valueYhat) {//天花板
                        valueYhatBoutary = valueYhatUpper;
                    } else if (value < valueYhat) {//地板
                        valueYhatBoutary = valueYhatLower;
                    } else {
                        health = 100D;
                        return health;
                    }
                    a = Math.abs(doiaConfig.getValueCoefficient() * (value - valueYhat) / (valueYhatBoutary - valueYhat));
                    break;
                default:
                    break;
            }
            // 为了平滑此处使用sigmoid函数
            health = 1D / (1D + Math.exp(2 * (a - 3.7))) * 100D;
            log.debug("computeAiHealth of [value is {},valueYhat is {},Math.abs(valueCoefficient * (value - valueYhat) / (valueYhatBoutary - valueYhat)) is {}, health is {} ", value, valueYhat, a, health);
        } catch (Exception e) {
            log.error("HealthComputeTask of computeAiHealth is error[{}]", e);
            throw new BaseException(e);
        }
        return health;
    }

    /**
     * Scores a value against algorithm bounds: 0 for a breach, 100 for being clearly on the safe
     * side, −1 when neither applies. E.g. with up 80 and down 20 under GT, 90 gives 0, 10 gives
     * 100 and 50 gives −1; LT swaps 0 and 100; NOT_BETWEEN gives 0 outside the band and −1 inside.
     * Other compare rules always give −1.
     */
    @Override
    public double getAlgorithmBoundScore(double metricValue, AlgorithmThreshold algorithmThreshold, CompareRuleEnum compareRuleEnum) {
        double itemScore = -1;
        switch (compareRuleEnum) {
            case GT:
                if (metricValue > algorithmThreshold.getUp()) {
                    itemScore = 0;
                }
                if (metricValue < algorithmThreshold.getDown()) {
                    itemScore = 100;
                }
                break;
            case LT:
                if (metricValue > algorithmThreshold.getUp()) {
                    itemScore = 100;
                }
                if (metricValue < algorithmThreshold.getDown()) {
                    itemScore = 0;
                }
                break;
            case NOT_BETWEEN:
                if (metricValue > algorithmThreshold.getUp() || metricValue < algorithmThreshold.getDown()) {
                    itemScore = 0;
                }
                break;
            default:
                break;
        }
        return itemScore;
    }

    /**
     * 获取全部的调用拓扑
     *
     * @return
     */
    public Set<CallChainNodeInfo> getCallChainNodeInfoList() {
        // Same walk as listHealthByShard but without the shard filter, so it covers every typology
        // of every listed service.
        Set<CallChainNodeInfo> callChainNodeInfoList = Sets.newHashSet();
        //获取所有服务
        PageResponseVo pageResponseVo = resourceService.getCiList(110L, metricScene, null, null, null, null);
        List<Map<String, Object>> ciList = pageResponseVo.getList();
        //所有服务的id
        List<String> ciIds = ciList.stream().map(m -> String.valueOf(m.get("ci_id"))).collect(Collectors.toList());
        List<CallChainTypology> callChainTypologyList = callChainTypologyMapper.getSceneInfoList(ciIds);
        Map<String, List<CallChainTypology>> collect = callChainTypologyList.stream().collect(Collectors.groupingBy(CallChainTypology::getSceneId));
        // Only the walk is guarded; the mapper is still called with an empty id list when no
        // services are returned.
        if (CollectionUtils.isNotEmpty(ciList)) {
            ciList.stream().forEach(m -> {
                List<CallChainTypology> callChainTypologys = collect.get(String.valueOf(m.get("ci_id")));
                if (CollectionUtils.isNotEmpty(callChainTypologys)) {
                    callChainTypologys.stream().forEach(c -> {
                        forEachCallChainNode(callChainNodeInfoList, c.getCallChainNode(), c.getCallChainId());
                    });
                }
            });
        }
        return callChainNodeInfoList;
    }
}
