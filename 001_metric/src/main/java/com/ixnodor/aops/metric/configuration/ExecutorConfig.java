/*
 * Turns on Spring async processing and registers a scheduled thread pool as a plain Executor. Its
 * core size comes from derivedMetric.computeTask.corePoolSize.
 */
package com.ixnodor.aops.metric.configuration;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

@EnableAsync
@Configuration
public class ExecutorConfig {
    private static final Logger log = LoggerFactory.getLogger(ExecutorConfig.class);

    /**
     * ScheduledThreadPoolExecutor keeps this many threads, 6 by default, and queues extra tasks
     * without bound instead of adding threads.
     */
    @Value("${derivedMetric.computeTask.corePoolSize:6}")
    private int derivedMetricComputeCorePoolSize;

    @Bean
    public Executor derivedMetricComputeTaskScheduledExecutor() {
        // The return type is Executor, so the bean is injected and matched by that type, and its
        // scheduling methods are reachable only through a cast.
        ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(derivedMetricComputeCorePoolSize);
        return scheduledExecutorService;
    }
}
