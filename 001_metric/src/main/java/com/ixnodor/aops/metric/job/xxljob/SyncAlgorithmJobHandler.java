/*
 * Periodically sends pending algorithm task records on. execute works out a time window, fetches
 * the records in it through AlgorithmTaskService, and hands them to processData. Stream tasks are
 * resent from their latest record as a save-update or a delete, depending on run status. Other
 * tasks are dispatched by invoke type to a send, remove or status-update call, followed by
 * processStatusAfterSendTask. Records created less than a minute ago are skipped.
 */
package com.ixnodor.aops.metric.job.xxljob;

import com.ixnodor.aops.metric.configuration.DoiaConfig;
import com.ixnodor.aops.metric.entity.AlgorithmTaskRecord;
import com.ixnodor.aops.metric.enums.InvokeAlgorithmMethodEnum;
import com.ixnodor.aops.metric.model.doia.AlgorithmTaskAddResult;
import com.ixnodor.aops.metric.service.AlgorithmTaskService;
import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.biz.model.TriggerParam;
import com.xxl.job.core.handler.IJobHandler;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @descrption: 同步下发算法任务job
 */
@Component
public class SyncAlgorithmJobHandler extends IJobHandler {
    private static final Logger log = LoggerFactory.getLogger(SyncAlgorithmJobHandler.class);

    @Autowired
    private AlgorithmTaskService algorithmTaskService;

    @Autowired
    private DoiaConfig doiaConfig;

    @Override
    public ReturnT<String> execute(TriggerParam triggerParam) {
        log.info("doia SyncAlgorithmJobHandler start");
        try {
            // An optional JSON object here overrides the default window.
            String executorParams = triggerParam.getExecutorParams();
            long now = System.currentTimeMillis();
            // By default the window runs from now minus the configured offset to ten seconds
            // ahead, e.g. offset 300000 at now 1000000 gives [700000, 1010000].
            long startTime = now - doiaConfig.getSyncAlgorithmOffSetTime();
            long endTime = now + 10 * 1000L;
            if (StringUtils.isNotEmpty(executorParams)) {
                Map<String, Object> map = JsonMapperUtils.parse(executorParams, Map.class);
                // Values must be JSON strings, because a JSON number fails the String cast and the
                // run returns FAIL. interval sets the start relative to now, and startTime
                // overrides it when both are given, e.g. {"interval":"60000"} gives start = now -
                // 60000.
                if (map.get("interval") != null) {
                    long interval = Long.parseLong((String) map.get("interval"));
                    startTime = now - interval;
                }
                if (map.get("startTime") != null) {
                    startTime = Long.parseLong((String) map.get("startTime"));
                }
                // endTime overrides the upper bound independently of the start keys.
                if (map.get("endTime") != null) {
                    endTime = Long.parseLong((String) map.get("endTime"));
                }
            }
            List<AlgorithmTaskRecord> algorithmTaskRecords = algorithmTaskService.selectInvokeAlgorithmTask(startTime, endTime);
            log.info("doia procession data, startTime={},endTime={},algorithmTaskRecords.size={},", startTime, endTime, algorithmTaskRecords.size());
            // An exception on any record stops the rest of the batch and the run reports FAIL.
            processData(algorithmTaskRecords);
        } catch (Exception e) {
            log.error("SyncAlgorithmJobHandler syn algorithm job execute fail", e);
            log.info("doia SyncAlgorithmJobHandler end");
            return ReturnT.FAIL;
        }
        return ReturnT.SUCCESS;
    }

    /**
     * Handles each record with its own service calls; no result is carried from one record to the
     * next.
     */
    public void processData(List<AlgorithmTaskRecord> algorithmTaskRecords) {
        for (AlgorithmTaskRecord algorithmTaskRecord : algorithmTaskRecords) {
            DateTime dateTime = new DateTime(algorithmTaskRecord.getCreationTime());
            // 创建不足一分钟的记录暂不处理
            if (dateTime.plusMinutes(1).getMillis() > System.currentTimeMillis()) {
                continue;
            }
            // 流算法任务重新下发
            if (algorithmTaskRecord.getIsStream() == 1) {
                // 取最后的创建的信息去通知doia
                algorithmTaskRecord = algorithmTaskService.obtainLatestInfoNotifyDoia(algorithmTaskRecord);
                // 运行状态为1时保存更新，否则删除
                InvokeAlgorithmMethodEnum method = algorithmTaskRecord.getRunStatus() == 1 ? InvokeAlgorithmMethodEnum.SAVE_UPDATE : InvokeAlgorithmMethodEnum.DELETE;
                AlgorithmTaskAddResult algorithmTaskAddResult = algorithmTaskService.sendAlgorithmTasksNew(algorithmTaskRecord, method);
                //更新流任务状态和算法任务状态
                algorithmTaskService.updateHealthOrRuleByNotifyAlgorithm(algorithmTaskRecord, algorithmTaskAddResult.isSuccess());
                continue;
            }
            InvokeAlgorithmMethodEnum invokeAlgorithmMethodEnum = InvokeAlgorithmMethodEnum.getInvokeAlgorithmMethodEnum(algorithmTaskRecord.getInvokeType());
            switch (invokeAlgorithmMethodEnum) {
                case SAVE:
                case SAVE_OFF:
                    // SAVE and SAVE_OFF share the same send path.
                    AlgorithmTaskAddResult algorithmTaskAddResult = algorithmTaskService.sendAlgorithmTasks(algorithmTaskRecord);
                    algorithmTaskService.processStatusAfterSendTask(null, algorithmTaskRecord, algorithmTaskAddResult);
                    break;
                case DELETE:
                    // The account and modifying-user IDs are passed as strings, together with the
                    // record id.
                    algorithmTaskAddResult = algorithmTaskService.algorithmNotStreamRemoveTask(String.valueOf(algorithmTaskRecord.getAccountId()), String.valueOf(algorithmTaskRecord.getModifiedUserId()), algorithmTaskRecord.getId());
                    algorithmTaskService.processStatusAfterSendTask(null, algorithmTaskRecord, algorithmTaskAddResult);
                    break;
                case STATUS_UPDATE:
                    algorithmTaskAddResult = algorithmTaskService.algorithmNotStreamStatusUpdate(algorithmTaskRecord);
                    algorithmTaskService.processStatusAfterSendTask(null, algorithmTaskRecord, algorithmTaskAddResult);
                    break;
                // Any other invoke type is only logged, and the loop moves on to the next record.
                default:
                    log.error("this InvokeAlgorithmMethodEnum not support InvokeAlgorithmMethodEnum={}",
                            InvokeAlgorithmMethodEnum.getInvokeAlgorithmMethodEnum(algorithmTaskRecord.getInvokeType()));
                    break;
            }
        }
    }
}
