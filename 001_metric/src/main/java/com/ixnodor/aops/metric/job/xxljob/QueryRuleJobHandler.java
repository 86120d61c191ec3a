/*
 * Reconciles the scheduler's jobs for the monitor app with the granularities now in use.
 * Rule-execution jobs are enabled or disabled by checking whether their executor parameter appears
 * among the monitor rules' granularities. Derived-metric jobs are checked the same way against the
 * active derived-metric intervals. judgeStatus removes each matched value from the shared set, so
 * after the first loop only values with no existing job remain. execute then builds one new
 * broadcast job per remaining non-empty value through initXxlJobInfo and adds them in one batch.
 * Any exception ends the run with FAIL.
 */
package com.ixnodor.aops.metric.job.xxljob;

import com.ixnodor.aops.metric.configuration.MonitorConfiguration;
import com.ixnodor.aops.metric.enums.GranularityUnitEnum;
import com.ixnodor.aops.metric.enums.XxlJobHandlerEnum;
import com.ixnodor.aops.metric.mapper.mysql.MetadataMapper;
import com.ixnodor.aops.metric.mapper.mysql.MonitorRuleMapper;
import com.ixnodor.aops.metric.model.xxljob.XxlJobInfo;
import com.ixnodor.aops.metric.service.XxlJobService;
import com.google.common.collect.Lists;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.biz.model.TriggerParam;
import com.xxl.job.core.handler.IJobHandler;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class QueryRuleJobHandler extends IJobHandler {

    private static final Logger log = LoggerFactory.getLogger(QueryRuleJobHandler.class);

    @Autowired
    private MonitorRuleMapper monitorRuleMapper;

    @Autowired
    private XxlJobService xxlJobService;

    @Autowired
    private MonitorConfiguration monitorConfiguration;

    @Autowired
    private MetadataMapper metadataMapper;

    @Override
    public ReturnT<String> execute(TriggerParam triggerParam) {
        try {
            // Every job registered under the monitor app is fetched first; the reconciliation loop
            // needs all of them before any new jobs are built.
            List<XxlJobInfo> xxlJobInfoList = xxlJobService.listByAppName(monitorConfiguration.getMonitorAppName());
            // judgeStatus removes entries from this set, so what is left afterwards drives
            // derived-job creation.
            Set<String> allDerivateActiveMetricInterval = metadataMapper.getAllDerivedActiveMetricInterval();
            List<String> granularitys = monitorRuleMapper.listAllGranularity();
            // Copying into a HashSet collapses duplicates, e.g. ["1m","1m","5m"] becomes
            // {"1m","5m"}, and gives judgeStatus a set it can remove from.
            Set<String> granularitySet = new HashSet<>(granularitys);
            for (XxlJobInfo xxlJobInfo : xxlJobInfoList) {
                String executorParam = xxlJobInfo.getExecutorParam();
                // Handler names are compared ignoring case; jobs with any other handler are left
                // untouched.
                if (xxlJobInfo.getExecutorHandler().equalsIgnoreCase(
                        XxlJobHandlerEnum.EXECUTE_RULE_JOB_HANDLER.getJobHandler())) {
                    // E.g. a job with param "5m" while the set holds "5m" is enabled if needed,
                    // and "5m" is removed so no duplicate job is created below.
                    judgeStatus(xxlJobInfo, granularitySet, executorParam);
                } else {
                    if (xxlJobInfo.getExecutorHandler().equalsIgnoreCase(
                            XxlJobHandlerEnum.EXECUTE_DERIVED_METRIC_JOB_HANDLER.getJobHandler())) {
                        judgeStatus(xxlJobInfo, allDerivateActiveMetricInterval, executorParam);
                    }
                }
            }
            // Looked up once and stamped on every new job.
            int jobGroupId = xxlJobService.getJobGroupId(monitorConfiguration.getMonitorAppName());
            List<XxlJobInfo> xxlJobInfos = Lists.newArrayList();
            // Only granularities that had no matching rule job in the loop above are still in the
            // set.
            for (String granularity : granularitySet) {
                // Null or empty entries are skipped rather than turned into jobs.
                if (StringUtils.isEmpty(granularity)) {
                    continue;
                }
                // Rule jobs pass the configured alert time offset into cron generation, while
                // derived-metric jobs below pass 0.
                XxlJobInfo xxlJobInfo = initXxlJobInfo(granularity, jobGroupId
                        , XxlJobHandlerEnum.EXECUTE_RULE_JOB_HANDLER.getJobHandler()
                        , XxlJobHandlerEnum.EXECUTE_RULE_JOB_HANDLER.getGlueRemark()
                        , XxlJobHandlerEnum.EXECUTE_RULE_JOB_HANDLER.getJobDesc(granularity)
                        , "SHARDING_BROADCAST"
                        , monitorConfiguration.getAlertTimeOffset());
                xxlJobInfos.add(xxlJobInfo);
            }
            // isNotEmpty also treats a null set as empty.
            if (CollectionUtils.isNotEmpty(allDerivateActiveMetricInterval)) {
                for (String granularity : allDerivateActiveMetricInterval) {
                    if (StringUtils.isEmpty(granularity)) {
                        continue;
                    }
                    XxlJobInfo xxlJobInfo = initXxlJobInfo(granularity, jobGroupId
                            , XxlJobHandlerEnum.EXECUTE_DERIVED_METRIC_JOB_HANDLER.getJobHandler()
                            , XxlJobHandlerEnum.EXECUTE_DERIVED_METRIC_JOB_HANDLER.getGlueRemark()
                            , XxlJobHandlerEnum.EXECUTE_DERIVED_METRIC_JOB_HANDLER.getJobDesc(granularity)
                            , "SHARDING_BROADCAST"
                            , 0);
                    xxlJobInfos.add(xxlJobInfo);
                }
            }
            // The service is called only when at least one job is actually new.
            if (CollectionUtils.isNotEmpty(xxlJobInfos)) {
                xxlJobService.addXxlJobInfoList(xxlJobInfos);
            }
            return ReturnT.SUCCESS;
        } catch (Exception e) {
            // Status changes already written by judgeStatus are kept even when this run ends with
            // FAIL.
            log.error("scheduleQueryRuleJobHandler error!!!!!", e);
            return ReturnT.FAIL;
        }
    }

    /**
     * Builds an enabled BEAN-mode job whose executor param is the granularity itself, so a later
     * run matches it in judgeStatus. Later triggers are discarded while one is running, and the
     * job has no timeout and no retries.
     */
    private XxlJobInfo initXxlJobInfo(String granularity, int jobGroupId, String JobHandler, String glueRemark, String jobDesc, String executorRouteStrategy, int timeOffset) {
        XxlJobInfo xxlJobInfo = new XxlJobInfo();
        xxlJobInfo.setJobGroup(jobGroupId);
        // The unit enum is chosen from the granularity string, and it produces the cron from that
        // string and timeOffset.
        xxlJobInfo.setJobCron(GranularityUnitEnum.getGranularityUnitEnum(granularity).getCron(granularity, timeOffset));
        xxlJobInfo.setJobDesc(jobDesc);
        xxlJobInfo.setAddTime(new Date());
        xxlJobInfo.setUpdateTime(new Date());
        xxlJobInfo.setAuthor("domm");
        xxlJobInfo.setAlarmEmail("");
        xxlJobInfo.setExecutorRouteStrategy(executorRouteStrategy);
        xxlJobInfo.setExecutorHandler(JobHandler);
        xxlJobInfo.setExecutorParam(granularity);
        xxlJobInfo.setExecutorBlockStrategy("DISCARD_LATER");
        xxlJobInfo.setExecutorTimeout(0);
        xxlJobInfo.setExecutorFailRetryCount(0);
        xxlJobInfo.setGlueType("BEAN");
        xxlJobInfo.setGlueSource("");
        xxlJobInfo.setGlueRemark(glueRemark);
        xxlJobInfo.setGlueUpdatetime(new Date());
        // 1 is the enabled value, the same value judgeStatus sets for granularities still in use.
        xxlJobInfo.setTriggerStatus(1);
        return xxlJobInfo;
    }

    /**
     * Sets the trigger status to 1 when executorParam is in the set and to 0 otherwise, calling
     * update only when the status changes. The matched value is removed from the set, so a second
     * job with the same param finds it gone and is disabled.
     */
    private void judgeStatus(XxlJobInfo xxlJobInfo, Set<String> granularities, String executorParam) {
        if (granularities.contains(executorParam)) {
            granularities.remove(executorParam);
            if (xxlJobInfo.getTriggerStatus() != 1) {
                xxlJobInfo.setTriggerStatus(1);
                xxlJobService.update(xxlJobInfo);
            }
        } else {

            // E.g. a job whose granularity no rule uses any more is switched to 0 and kept, not
            // deleted.
            if (xxlJobInfo.getTriggerStatus() != 0) {
                xxlJobInfo.setTriggerStatus(0);
                xxlJobService.update(xxlJobInfo);
            }
        }
    }
}
