/*
 * Registers a fixed-size executor bean named alertJudgeExecutor, sized once from the monitor
 * configuration.
 */
package com.ixnodor.aops.metric.job.alertjudge;

import com.ixnodor.aops.metric.configuration.MonitorConfiguration;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AlertJudgeHandler {

    @Autowired
    MonitorConfiguration monitorConfiguration;

    @Bean(name = "alertJudgeExecutor")
    public ThreadPoolExecutor init() {
        // Core and maximum sizes are equal and keep-alive is zero, so the thread count stays
        // fixed; the unbounded queue makes extra tasks wait rather than be rejected.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                monitorConfiguration.getAlertJudgeThreadSize(),
                monitorConfiguration.getAlertJudgeThreadSize(),
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>()
        );
        return executor;
    }
}
