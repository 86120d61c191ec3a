/*
 * Supplies refreshable monitoring settings: three thread-pool sizes (defaults 6, 16 and 16), the
 * xxl-job app name for monitor rules, and alert and health time offsets (defaults 10 and 30).
 * Refresh scope re-creates this bean on a context refresh, so callers that read the getters each
 * time see the changed values.
 */
package com.ixnodor.aops.metric.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

@Configuration
@RefreshScope
public class MonitorConfiguration {

    /**
     * alert阈值计算逻辑中使用的异步计算线程大小
     */
    @Value("${monitor.threadPool.threadSize:6}")
    private int threadPoolThreadSize;

    /**
     * alert阈值计算逻辑中使用的异步计算线程大小
     */
    @Value("${monitor.alertJudge.threadSize:16}")
    private int alertJudgeThreadSize;

    /**
     * alert阈值计算逻辑中使用的异步计算线程大小
     */
    @Value("${monitor.alertStreamJudge.threadSize:16}")
    private int alertStreamJudgeThreadSize;

    /**
     * xxljob:监控规则App名称
     */
    @Value("${monitor.xxljob.appName:monitor-rule}")
    private String monitorAppName;

    /**
     * xxljob: alert 任务计算时使用的时间偏移，默认往前偏移10分钟
     */
    @Value("${monitor.xxljob.alertTimeOffset:10}")
    private int alertTimeOffset;

    /**
     * xxljob: health 任务计算时使用的时间偏移，默认往前偏移30分钟
     */
    @Value("${monitor.xxljob.healthTimeOffset:30}")
    private int healthTimeOffset;

    /**
     * Returns the bound value exactly as configured, with no range check, so a consumer receives
     * zero or a negative number unchanged.
     */
    public int getThreadPoolThreadSize() {
        return threadPoolThreadSize;
    }

    public String getMonitorAppName() {
        return monitorAppName;
    }

    public int getAlertTimeOffset() {
        return alertTimeOffset;
    }

    public int getHealthTimeOffset() {
        return healthTimeOffset;
    }

    /**
     * The alertJudge and alertStreamJudge sizes come from separate keys, so each can be tuned on
     * its own even though both default to 16.
     */
    public int getAlertJudgeThreadSize() {
        return alertJudgeThreadSize;
    }

    public int getAlertStreamJudgeThreadSize() {
        return alertStreamJudgeThreadSize;
    }
}
