/*
 * Registers the job handler beans with the xxl-job executor, makes sure the xxl-job admin holds
 * scheduled jobs for several of them, then starts an embedded executor, which is shut down when
 * the bean is destroyed. Setup runs once, after injection: it returns early on nodes not marked as
 * executors, and it stops before the job and executor steps when no executor group exists for the
 * monitor app name. The health, CMDB sync, Redis check, rule cache and CMDB relation jobs take
 * their cron from a granularity string. They are added when missing and rewritten when that cron
 * changes, while the query rule and train algorithm jobs use fixed crons and are added only when
 * absent.
 */
package com.ixnodor.aops.metric.job.xxljob;

import com.ixnodor.aops.metric.configuration.MonitorConfiguration;
import com.ixnodor.aops.metric.configuration.RedisExpireTimeConfig;
import com.ixnodor.aops.metric.configuration.XxljobConfig;
import com.ixnodor.aops.metric.enums.GranularityUnitEnum;
import com.ixnodor.aops.metric.enums.XxlJobHandlerEnum;
import com.ixnodor.aops.metric.model.xxljob.XxlJobInfo;
import com.ixnodor.aops.metric.service.XxlJobService;
import com.xxl.job.core.executor.XxlJobExecutor;
import com.xxl.job.core.executor.impl.XxlJobSpringExecutor;

import java.util.Date;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 提供xxl-job的初始化任务管理
 *
 */
@Component
public class XxlJobManager {
    private final static Logger log = LoggerFactory.getLogger(XxlJobManager.class);
    /**
     * Built with new rather than by the container, so the injected fields of this object are not
     * filled in; getInstance hands out this object, not the Spring bean.
     */
    public static XxlJobManager instance = new XxlJobManager();
    @Resource
    private MonitorConfiguration monitorConfiguration;
    @Resource
    private XxljobConfig xxljobConfig;
    @Resource XxlJobService xxlJobService;
    /**
     * Set only inside init, after handlers are registered and the executor group is found; it
     * stays null otherwise, which destroy relies on.
     */
    private XxlJobSpringExecutor xxlJobSpringExecutor;
    @Autowired
    private QueryRuleJobHandler queryRuleJobHandler;
    @Autowired
    private ExecuteRuleJobHandler executeRuleJobHandler;
    @Autowired
    private MockDimensionDataJobHandler mockDimensionDataJobHandler;
    @Autowired
    private ExecuteDerivedMetricJobHandler executeDerivedMetricJobHandler;
    @Autowired
    private SyncCmdbJobHandler syncCmdbJobHandler;
    @Autowired
    private ExecuteHealthComputeHandler executeHealthComputeHandler;
    @Autowired
    private RedisCheckAliveJobHandler redisCheckAliveJobHandler;
    /**
     * Defaults to "1m" when the property is absent; it becomes both the cron source and the
     * executor parameter of the health job.
     */
    @Value("${health.compute.granularity:1m}")
    private String healthGranularity;
    @Autowired
    private RedisExpireTimeConfig redisExpireTimeConfig;
    @Autowired
    private SyncAlgorithmJobHandler syncAlgorithmJobHandler;
    @Autowired
    private CacheMonitorRuleJobHandler cacheMonitorRuleJobHandler;
    @Autowired
    private InitAddDatasourceJobHandler initAddDatasourceJobHandler;

    @Autowired
    private SyncCmdbRelationJobHandler syncCmdbRelationJobHandler;

    /**
     * Defaults to "5m"; drives the CMDB relation sync job the same way the health granularity
     * drives the health job.
     */
    @Value("${cmdb.sync.relation:5m}")
    private String cmdbRelation;

    /**
     * Returns the static object created at class load.
     */
    public static XxlJobManager getInstance() {
        return instance;
    }

    @PreDestroy
    public void destroy() {
        // Null when init returned early, threw before the executor was created, or ran on a
        // non-executor node.
        if (xxlJobSpringExecutor != null) {
            try {
                xxlJobSpringExecutor.destroy();
            } catch (Exception e) {
                log.error("xxljob executor destroy error", e);
            }
        }
    }

    @PostConstruct
    public void init() {
        try {
            // On nodes that are not executors nothing is registered, no job is written to the
            // admin, and no executor starts.
            if(!xxljobConfig.isXxlJobExecutorNode()){
                //非xxljob执行节点
                return;
            }
            //注册xxl-job任务
            XxlJobExecutor.registJobHandler(XxlJobHandlerEnum.QUERY_RULE_JOB_HANDLER.getJobHandler(), this.queryRuleJobHandler);
            // Each handler is registered under the name from XxlJobHandlerEnum; jobs stored in the
            // admin refer to handlers by that same name.
            XxlJobExecutor.registJobHandler(XxlJobHandlerEnum.MOCK_DIMENSION_DATA_JOB_HANDLER.getJobHandler(), this.mockDimensionDataJobHandler);
            XxlJobExecutor.registJobHandler(XxlJobHandlerEnum.EXECUTE_RULE_JOB_HANDLER.getJobHandler(), this.executeRuleJobHandler);
            XxlJobExecutor.registJobHandler(XxlJobHandlerEnum.SYNC_ALGORITHM_JOB_HANDLER.getJobHandler(), this.syncAlgorithmJobHandler);
            XxlJobExecutor.registJobHandler(XxlJobHandlerEnum.EXECUTE_DERIVED_METRIC_JOB_HANDLER.getJobHandler(), this.executeDerivedMetricJobHandler);
            XxlJobExecutor.registJobHandler(XxlJobHandlerEnum.SYNC_CMDB_JOB_HANDLER.getJobHandler(), this.syncCmdbJobHandler);
            XxlJobExecutor.registJobHandler(XxlJobHandlerEnum.EXECUTE_HEALTH_JOB_HANDLER.getJobHandler(), this.executeHealthComputeHandler);
            XxlJobExecutor.registJobHandler(XxlJobHandlerEnum.REDIS_CHECK_ALIVE_HANDLER.getJobHandler(), this.redisCheckAliveJobHandler);
            XxlJobExecutor.registJobHandler(XxlJobHandlerEnum.CACHE_MONITOR_RULER_JOB_HANDLER.getJobHandler(), this.cacheMonitorRuleJobHandler);
            XxlJobExecutor.registJobHandler(XxlJobHandlerEnum.INIT_ADD_DATASOURCE_JOB_HANDLER.getJobHandler(), this.initAddDatasourceJobHandler);
            XxlJobExecutor.registJobHandler(XxlJobHandlerEnum.SYNC_CMDB_RELATION_JOB_HANDLER.getJobHandler(), this.syncCmdbRelationJobHandler);

            //查询执行器group
            Integer jobGroupId = xxlJobService.getJobGroupId(monitorConfiguration.getMonitorAppName());

            // Without a group the jobs cannot be bound, so job creation and executor start are
            // both skipped; a restart after the group is created is needed.
            if(jobGroupId == null){
                log.error("xxl-job初始化失败，请先创建执行器并重启服务：{}", monitorConfiguration.getMonitorAppName());
                return;
            }

            //查询健康度任务
            initXxlFistJobInfo(jobGroupId, healthGranularity, "DISCARD_LATER", "SHARDING_BROADCAST", XxlJobHandlerEnum.EXECUTE_HEALTH_JOB_HANDLER, monitorConfiguration.getHealthTimeOffset());
            // Only the health job above broadcasts to every executor and shifts its cron by the
            // configured health offset; these jobs pass offset 0 and route to FIRST or ROUND, and
            // all use DISCARD_LATER blocking.
            initXxlFistJobInfo(jobGroupId, redisExpireTimeConfig.getCmdbCiGranularity(), "DISCARD_LATER", "FIRST", XxlJobHandlerEnum.SYNC_CMDB_JOB_HANDLER, 0);
            initXxlFistJobInfo(jobGroupId, redisExpireTimeConfig.getCheckRedisGranularity(), "DISCARD_LATER", "ROUND", XxlJobHandlerEnum.REDIS_CHECK_ALIVE_HANDLER, 0);
            initXxlFistJobInfo(jobGroupId, redisExpireTimeConfig.getCacheMonitorRuleGranularity(), "DISCARD_LATER", "FIRST", XxlJobHandlerEnum.CACHE_MONITOR_RULER_JOB_HANDLER, 0);
            initXxlFistJobInfo(jobGroupId, cmdbRelation, "DISCARD_LATER", "ROUND", XxlJobHandlerEnum.SYNC_CMDB_RELATION_JOB_HANDLER, 0);

            // Created only after the admin-side jobs are in place; every setting comes from
            // XxljobConfig.
            xxlJobSpringExecutor = new XxlJobSpringExecutor();
            xxlJobSpringExecutor.setAdminAddresses(xxljobConfig.getAdminAddresses());
            xxlJobSpringExecutor.setAppname(xxljobConfig.getAppname());
            xxlJobSpringExecutor.setAddress(xxljobConfig.getAddress());
            xxlJobSpringExecutor.setIp(xxljobConfig.getIp());
            xxlJobSpringExecutor.setPort(xxljobConfig.getPort());
            xxlJobSpringExecutor.setAccessToken(xxljobConfig.getAccessToken());
            xxlJobSpringExecutor.setLogPath(xxljobConfig.getLogPath());
            xxlJobSpringExecutor.setLogRetentionDays(xxljobConfig.getLogRetentionDays());
            // Starts the embedded executor with the settings above; it can run the handlers
            // registered earlier in this method.
            xxlJobSpringExecutor.start();

            // Looked up by app name and handler name; unlike the jobs above, an existing query
            // rule job is never updated, so a changed cron here does not reach a stored job.
            XxlJobInfo xxljob = xxlJobService.getQueryRuleJob(monitorConfiguration.getMonitorAppName(), "queryRuleJobHandler");
            if (xxljob == null && jobGroupId != null) {
                XxlJobInfo xxlJobInfo =new XxlJobInfo();
                xxlJobInfo.setJobGroup(jobGroupId);
                // Fires every minute at second 0.
                xxlJobInfo.setJobCron("0 0/1 * * * ? *");
                xxlJobInfo.setJobDesc(XxlJobHandlerEnum.QUERY_RULE_JOB_HANDLER.getJobDesc());
                xxlJobInfo.setAddTime(new Date());
                xxlJobInfo.setUpdateTime(new Date());
                xxlJobInfo.setAuthor("domm");
                xxlJobInfo.setAlarmEmail("");
                xxlJobInfo.setExecutorRouteStrategy("FIRST");
                xxlJobInfo.setExecutorHandler(XxlJobHandlerEnum.QUERY_RULE_JOB_HANDLER.getJobHandler());
                xxlJobInfo.setExecutorParam("");
                // SERIAL_EXECUTION queues a trigger that arrives while a run is still going, where
                // the other jobs drop it with DISCARD_LATER.
                xxlJobInfo.setExecutorBlockStrategy("SERIAL_EXECUTION");
                xxlJobInfo.setExecutorTimeout(0);
                xxlJobInfo.setExecutorFailRetryCount(0);
                xxlJobInfo.setGlueType("BEAN");
                xxlJobInfo.setGlueSource("");
                xxlJobInfo.setGlueRemark(XxlJobHandlerEnum.QUERY_RULE_JOB_HANDLER.getGlueRemark());
                xxlJobInfo.setGlueUpdatetime(new Date());
                // Trigger status 1 makes the job scheduled as soon as it is stored.
                xxlJobInfo.setTriggerStatus(1);
                xxlJobService.add(xxlJobInfo);
            }
            XxlJobInfo trainAlgorithmJob = xxlJobService.getQueryRuleJob(monitorConfiguration.getMonitorAppName(), "trainAlgorithmJobHandler");
            if (trainAlgorithmJob == null && jobGroupId != null) {
                XxlJobInfo xxlJobInfo =new XxlJobInfo();
                xxlJobInfo.setJobGroup(jobGroupId);
                // Fires once a day at midnight.
                xxlJobInfo.setJobCron("0 0 0 * * ? *");
                xxlJobInfo.setJobDesc(XxlJobHandlerEnum.TRAIN_ALGORITHM_JOB_HANDLER.getJobDesc());
                xxlJobInfo.setAddTime(new Date());
                xxlJobInfo.setUpdateTime(new Date());
                xxlJobInfo.setAuthor("domm");
                xxlJobInfo.setAlarmEmail("");
                xxlJobInfo.setExecutorRouteStrategy("FIRST");
                xxlJobInfo.setExecutorHandler(XxlJobHandlerEnum.TRAIN_ALGORITHM_JOB_HANDLER.getJobHandler());
                xxlJobInfo.setExecutorParam("");
                xxlJobInfo.setExecutorBlockStrategy("DISCARD_LATER");
                xxlJobInfo.setExecutorTimeout(0);
                xxlJobInfo.setExecutorFailRetryCount(0);
                xxlJobInfo.setGlueType("BEAN");
                xxlJobInfo.setGlueSource("");
                xxlJobInfo.setGlueRemark(XxlJobHandlerEnum.TRAIN_ALGORITHM_JOB_HANDLER.getGlueRemark());
                xxlJobInfo.setGlueUpdatetime(new Date());
                xxlJobInfo.setTriggerStatus(1);
                xxlJobService.add(xxlJobInfo);
            }
        } catch (Exception e) {
            // Any failure in setup is logged and swallowed so the application still starts;
            // handlers registered before the failure stay registered and the executor may not be
            // started.
            log.error("xxljob init error!!!!! 0905[{}] ", e);
        }
    }

    /**
     * 初始化XxlJobInfo
     */
    private XxlJobInfo initXxlJobInfo(String granularity, int jobGroupId, String JobHandler, String glueRemark, String jobDesc, String executorRouteStrategy, int timeOffset) {
        // Builds the job definition in memory only; initXxlFistJobInfo decides whether it is
        // stored.
        XxlJobInfo xxlJobInfo = new XxlJobInfo();
        xxlJobInfo.setJobGroup(jobGroupId);
        // The granularity string selects a GranularityUnitEnum value, which then turns the same
        // string plus the offset into the cron, so the unit and the number come from one setting.
        xxlJobInfo.setJobCron(GranularityUnitEnum.getGranularityUnitEnum(granularity).getCron(granularity,timeOffset));
        xxlJobInfo.setJobDesc(jobDesc);
        xxlJobInfo.setAddTime(new Date());
        xxlJobInfo.setUpdateTime(new Date());
        xxlJobInfo.setAuthor("domm");
        xxlJobInfo.setAlarmEmail("");
        xxlJobInfo.setExecutorRouteStrategy(executorRouteStrategy);
        xxlJobInfo.setExecutorHandler(JobHandler);
        // The granularity also goes in as the executor parameter, so the handler receives it when
        // triggered.
        xxlJobInfo.setExecutorParam(granularity);
        // Placeholder block strategy; initXxlFistJobInfo replaces it with its own argument before
        // any write.
        xxlJobInfo.setExecutorBlockStrategy("DISCARD_LATER");
        xxlJobInfo.setExecutorTimeout(0);
        xxlJobInfo.setExecutorFailRetryCount(0);
        xxlJobInfo.setGlueType("BEAN");
        xxlJobInfo.setGlueSource("");
        xxlJobInfo.setGlueRemark(glueRemark);
        xxlJobInfo.setGlueUpdatetime(new Date());
        xxlJobInfo.setTriggerStatus(1);
        return xxlJobInfo;
    }

    /**
     * 创建查询xxl任务
     */
    private void initXxlFistJobInfo(Integer jobGroupId, String granularity, String blockStrateg, String executorStrategy, XxlJobHandlerEnum xxlJobHandlerEnum, Integer timeOffset) {
        // The existing job is found by app name and handler name, not by group id.
        XxlJobInfo xxlJobInfoQuery =  xxlJobService.getQueryRuleJob(monitorConfiguration.getMonitorAppName(), xxlJobHandlerEnum.getJobHandler());
        // Built before the comparison so that the stored cron can be checked against the cron
        // derived from the current granularity and offset.
        XxlJobInfo xxlJobInfo = initXxlJobInfo(granularity, jobGroupId, xxlJobHandlerEnum.getJobHandler(),
                xxlJobHandlerEnum.getGlueRemark(), xxlJobHandlerEnum.getJobDesc(String.valueOf(granularity)), executorStrategy,timeOffset);
        // A job is added when none exists; when the stored cron differs from the one derived now,
        // the existing job is rewritten in place, so the handler keeps one schedule.
        if(xxlJobInfoQuery == null || !xxlJobInfoQuery.getJobCron().equals(xxlJobInfo.getJobCron())){
            // The caller's block strategy is applied only on the write path, since nothing is
            // saved when the crons match.
            xxlJobInfo.setExecutorBlockStrategy(blockStrateg);
            log.info("scheduleQueryRuleJobHandler xxlJobHealthInfo is [{}]", xxlJobInfo);
            if (xxlJobInfoQuery == null) {
                xxlJobService.add(xxlJobInfo);
            } else {
                // Copying the id makes the update target the stored row; every other field,
                // including trigger status and times, is replaced by the freshly built values.
                xxlJobInfo.setId(xxlJobInfoQuery.getId());
                xxlJobService.update(xxlJobInfo);
            }
        }
    }
}
