/*
 * Replays historical time ranges through the xxl-job rule and health handlers on a background
 * thread. healthCompute and monitorRuleJudge turn an end time of 0 into the current time, start a
 * thread running HealthComputeThread or MonitorRuleThreadJudge, and return at once. Each runnable
 * builds one TriggerParam carrying a granularity string and marks its thread as shard 0 of 1. It
 * then steps the trigger time from start to end, inclusive, by that granularity, calling the
 * handler once per step and sleeping intervalMs between calls. Rule replay repeats this for each
 * granularity the mapper returns; health replay uses the configured healthGranularity.
 */
package com.ixnodor.aops.metric.service.impl;

import com.ixnodor.aops.metric.common.BaseException;
import com.ixnodor.aops.metric.job.xxljob.ExecuteHealthComputeHandler;
import com.ixnodor.aops.metric.job.xxljob.ExecuteRuleJobHandler;
import com.ixnodor.aops.metric.mapper.mysql.MonitorRuleMapper;
import com.ixnodor.aops.metric.service.HistoryJobService;
import com.ixnodor.aops.metric.util.LogUtils;
import com.ixnodor.aops.metric.util.TimeIntervalUtils;
import com.xxl.job.core.biz.model.TriggerParam;
import com.xxl.job.core.util.ShardingUtil;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class HistoryJobServiceImpl implements HistoryJobService {
    private static final Logger log = LoggerFactory.getLogger(HistoryJobServiceImpl.class);

    @Autowired
    private ExecuteHealthComputeHandler executeHealthComputeHandler;

    @Autowired
    private ExecuteRuleJobHandler executeRuleJobHandler;

    @Autowired
    private MonitorRuleMapper monitorRuleMapper;

    /**
     * Step size and executor parameter for health replay, parsed by TimeIntervalUtils; defaults to
     * 1m when the property is unset.
     */
    @Value("${health.compute.granularity:1m}")
    private String healthGranularity;


    @Override
    public void healthCompute(long startTime, long endTime, long intervalMs) {
        try {
            // An endTime of 0 means replay up to now, fixed once here before the thread starts.
            if (endTime == 0) {
                endTime = System.currentTimeMillis();
            }
            Thread healthComputeThread = new Thread(new HealthComputeThread(startTime, endTime, intervalMs));
            healthComputeThread.start();
        } catch (Exception e) {
            log.error("HistoryJobService healthCompute fail, startTime is {}, endTime is {}, intervalMs is {}, error is {}",
                    startTime, endTime, intervalMs, LogUtils.getLogException(e));
            throw new BaseException(e);
        }
    }

    @Override
    public void monitorRuleJudge(long startTime, long endTime, long intervalMs) {
        try {
            if (endTime == 0) {
                endTime = System.currentTimeMillis();
            }
            Thread monitorRuleThreadJudge = new Thread(new MonitorRuleThreadJudge(startTime, endTime, intervalMs));
            monitorRuleThreadJudge.start();
        } catch (Exception e) {
            log.error("HistoryJobService monitorRuleJudge fail, startTime is {}, endTime is {}, intervalMs is {}, error is {}",
                    startTime, endTime, intervalMs, LogUtils.getLogException(e));
            throw new BaseException(e);
        }
    }


    /**
     * monitor rule job
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    class MonitorRuleThreadJudge implements Runnable {

        private long startTime;

        private Long endTime;

        private Long intervalMs;

        @Override
        public void run() {
            try {

                log.info("MonitorRuleThread start...");

                // Each granularity string gets its own full replay of startTime to endTime; an
                // empty list ends the run with no handler calls.
                List<String> granularitys = monitorRuleMapper.listAllGranularity();

                for (String interval: granularitys) {

                    // monitor rule interval ms
                    long monitorRuleIntervalMs = TimeIntervalUtils.toMilliSeconds(interval);

                    TriggerParam triggerParam = new TriggerParam();
                    // The handler receives the granularity as its executor parameter and the step
                    // time as the trigger last time; the same TriggerParam object is mutated and
                    // reused on every step.
                    triggerParam.setExecutorParams(interval);

                    ShardingUtil.ShardingVO shardingVo = new ShardingUtil.ShardingVO(0, 1);
                    // Registers shard 0 of 1 through ShardingUtil for this thread, so the
                    // handler's sharding context treats this thread as the only shard.
                    ShardingUtil.setShardingVo(shardingVo);
                    // every granularity replays the whole range
                    long triggerTime = startTime;
                    // Inclusive bound: with startTime 0, endTime 180000 and a 1m granularity
                    // (60000 ms), triggers fire at 0, 60000, 120000 and 180000, four calls in all.
                    while (triggerTime <= endTime) {
                        triggerParam.setTriggerLastTime(triggerTime);
                        executeRuleJobHandler.execute(triggerParam);
                        // intervalMs only paces the calls in wall-clock time; it does not change
                        // which trigger times are replayed.
                        Thread.sleep(intervalMs);
                        // current start time + interval ms
                        triggerTime = triggerTime + monitorRuleIntervalMs;
                    }
                }
                log.info("MonitorRuleThread end...");
            } catch (Exception e) {
                log.error("HistoryJobService MonitorRuleThread error is {}", LogUtils.getLogException(e));
                // Rethrown on the background thread, so it ends this replay, skips any remaining
                // granularities and goes to the thread's uncaught-exception handling rather than
                // to the service caller.
                throw new BaseException(e);
            }
        }
    }

    /**
     * health compute job
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    class HealthComputeThread implements Runnable {

        private long startTime;

        private Long endTime;

        private Long intervalMs;

        @Override
        public void run() {
            try {

                log.info("HealthComputeThread start...");

                // healthGranularity interval ms
                long healthInterval = TimeIntervalUtils.toMilliSeconds(healthGranularity);

                TriggerParam triggerParam = new TriggerParam();
                triggerParam.setExecutorParams(healthGranularity);

                ShardingUtil.ShardingVO shardingVo = new ShardingUtil.ShardingVO(0, 1);
                ShardingUtil.setShardingVo(shardingVo);
                // The startTime field itself is advanced, so it tracks progress; with 1m steps, a
                // range from 0 to 120000 gives three calls.
                while (startTime <= endTime) {
                    triggerParam.setTriggerLastTime(startTime);
                    executeHealthComputeHandler.execute(triggerParam);
                    Thread.sleep(intervalMs);
                    // current start time + interval ms
                    startTime = startTime + healthInterval;
                }
                log.info("HealthComputeThread end...");
            } catch (Exception e) {
                log.error("HistoryJobService HealthComputeThread error is {}", LogUtils.getLogException(e));
                throw new BaseException(e);
            }

        }
    }


}
