/*
 * Lists each scheduled handler with a description. The description serves as the job description
 * and as the glue remark. Jobs created per granularity append the granularity to the description.
 */
package com.ixnodor.aops.metric.enums;

/**
 * xxl-job 任务处理器. jobHandler is the name XxlJobManager registers the handler bean under and
 * the executor_handler of its xxl_job_info rows.
 */
public enum XxlJobHandlerEnum {

    /**
     * Handler names are matched against stored job rows, so renaming one breaks the rows that
     * already use the old name.
     */
    QUERY_RULE_JOB_HANDLER("queryRuleJobHandler", "监控规则粒度任务同步"),
    EXECUTE_RULE_JOB_HANDLER("executeRuleJobHandler", "监控规则告警判断"),
    MOCK_DIMENSION_DATA_JOB_HANDLER("mockDimensionDataJobHandler", "模拟维度数据"),
    SYNC_ALGORITHM_JOB_HANDLER("syncAlgorithmJobHandler", "算法任务同步"),
    EXECUTE_DERIVED_METRIC_JOB_HANDLER("executeDerivedMetricJobHandler", "派生指标计算"),
    SYNC_CMDB_JOB_HANDLER("syncCmdbJobHandler", "CMDB实例同步"),
    EXECUTE_HEALTH_JOB_HANDLER("executeHealthJobHandler", "健康度计算"),
    REDIS_CHECK_ALIVE_HANDLER("redisCheckAliveHandler", "Redis缓存检查"),
    CACHE_MONITOR_RULER_JOB_HANDLER("cacheMonitorRulerJobHandler", "监控规则缓存"),
    INIT_ADD_DATASOURCE_JOB_HANDLER("initAddDatasourceJobHandler", "初始化数据源"),
    SYNC_CMDB_RELATION_JOB_HANDLER("syncCmdbRelationJobHandler", "CMDB关系同步"),
    TRAIN_ALGORITHM_JOB_HANDLER("trainAlgorithmJobHandler", "算法训练");

    private final String jobHandler;
    private final String jobDesc;

    XxlJobHandlerEnum(String jobHandler, String jobDesc) {
        this.jobHandler = jobHandler;
        this.jobDesc = jobDesc;
    }

    public String getJobHandler() {
        return jobHandler;
    }

    public String getJobDesc() {
        return jobDesc;
    }

    /**
     * For the per-granularity jobs, e.g. "健康度计算-1m".
     */
    public String getJobDesc(String granularity) {
        // String concatenation turns a null granularity into the suffix "-null".
        return jobDesc + "-" + granularity;
    }

    /**
     * Returns the bare description, without any granularity suffix.
     */
    public String getGlueRemark() {
        return jobDesc;
    }
}
