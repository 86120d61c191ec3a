/*
 * Hands out three lazily created thread pools, for alert rules, alert judging and alert-stream
 * judging, each sized from MonitorConfiguration. The first call to a getter builds its pool under
 * double-checked locking. Every call then compares the core size with the currently configured
 * size and resizes the pool in place, so a configuration change takes effect on the next get.
 * Pools are never shut down here, and all callers share the same instances.
 */
package com.ixnodor.aops.metric.job.alertjudge;

import com.ixnodor.aops.metric.configuration.MonitorConfiguration;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.persistence.Transient;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AlertThreadPoolFactory implements Serializable {

    /**
     * Volatile so a thread passing the unsynchronized null check sees a fully constructed pool
     * published by another thread.
     */
    @Transient
    private volatile ThreadPoolExecutor alertJudgeThreadPool;
    @Transient
    private volatile ThreadPoolExecutor alertRuleThreadPool;
    @Transient
    private volatile ThreadPoolExecutor alertStreamRuleThreadPool;
    @Transient
    @Autowired
    MonitorConfiguration monitorConfiguration;

    public ExecutorService getAlertRuleThreadPool() {
        if (null == alertRuleThreadPool) {
            // The lock is the class object, shared by all three getters and every instance of this
            // class.
            synchronized (AlertThreadPoolFactory.class) {
                if (null == alertRuleThreadPool) {
                    alertRuleThreadPool = new ThreadPoolExecutor(
                            monitorConfiguration.getThreadPoolThreadSize(),
                            monitorConfiguration.getThreadPoolThreadSize(),
                            0L,
                            TimeUnit.MILLISECONDS,
                            new LinkedBlockingQueue<Runnable>());
                }
            }
        }
        // When growing, the maximum is raised first so the core size is never set above it, which
        // ThreadPoolExecutor rejects; when shrinking, core drops before maximum for the same
        // reason. Example: a 4/4 pool and config 8 gives max 8, then core 8; config 2 gives core
        // 2, then max 2.
        if (alertRuleThreadPool.getCorePoolSize() != monitorConfiguration.getThreadPoolThreadSize()) {
            if (monitorConfiguration.getThreadPoolThreadSize() > alertRuleThreadPool.getMaximumPoolSize()) {
                alertRuleThreadPool.setMaximumPoolSize(monitorConfiguration.getThreadPoolThreadSize());
            }
            alertRuleThreadPool.setCorePoolSize(monitorConfiguration.getThreadPoolThreadSize());
            alertRuleThreadPool.setMaximumPoolSize(monitorConfiguration.getThreadPoolThreadSize());
        }

        return alertRuleThreadPool;
    }

    /**
     * Same lazy creation and resize as the rule pool, driven by the alert-judge thread size.
     */
    public ExecutorService getAlertJudgeThreadPool() {
        if (null == alertJudgeThreadPool) {
            synchronized (AlertThreadPoolFactory.class) {
                if (null == alertJudgeThreadPool) {
                    alertJudgeThreadPool = new ThreadPoolExecutor(
                            monitorConfiguration.getAlertJudgeThreadSize(),
                            monitorConfiguration.getAlertJudgeThreadSize(),
                            0L,
                            TimeUnit.MILLISECONDS,
                            new LinkedBlockingQueue<Runnable>());
                }
            }
        }
        if (alertJudgeThreadPool.getCorePoolSize() != monitorConfiguration.getAlertJudgeThreadSize()) {
            if (monitorConfiguration.getAlertJudgeThreadSize() > alertJudgeThreadPool.getMaximumPoolSize()) {
                alertJudgeThreadPool.setMaximumPoolSize(monitorConfiguration.getAlertJudgeThreadSize());
            }
            alertJudgeThreadPool.setCorePoolSize(monitorConfiguration.getAlertJudgeThreadSize());
            alertJudgeThreadPool.setMaximumPoolSize(monitorConfiguration.getAlertJudgeThreadSize());
        }
        return alertJudgeThreadPool;
    }

    /**
     * Same pattern, driven by the alert-stream judge thread size; this pool lives in the field
     * named alertStreamRuleThreadPool.
     */
    public ExecutorService getAlertStreamJudgeThreadPool() {
        if (null == alertStreamRuleThreadPool) {
            synchronized (AlertThreadPoolFactory.class) {
                if (null == alertStreamRuleThreadPool) {
                    alertStreamRuleThreadPool = new ThreadPoolExecutor(
                            monitorConfiguration.getAlertStreamJudgeThreadSize(),
                            monitorConfiguration.getAlertStreamJudgeThreadSize(),
                            0L,
                            TimeUnit.MILLISECONDS,
                            new LinkedBlockingQueue<Runnable>());
                }
            }
        }
        if (alertStreamRuleThreadPool.getCorePoolSize() != monitorConfiguration.getAlertStreamJudgeThreadSize()) {
            if (monitorConfiguration.getAlertStreamJudgeThreadSize() > alertStreamRuleThreadPool.getMaximumPoolSize()) {
                alertStreamRuleThreadPool.setMaximumPoolSize(monitorConfiguration.getAlertStreamJudgeThreadSize());
            }
            alertStreamRuleThreadPool.setCorePoolSize(monitorConfiguration.getAlertStreamJudgeThreadSize());
            alertStreamRuleThreadPool.setMaximumPoolSize(monitorConfiguration.getAlertStreamJudgeThreadSize());
        }
        return alertStreamRuleThreadPool;
    }

}
