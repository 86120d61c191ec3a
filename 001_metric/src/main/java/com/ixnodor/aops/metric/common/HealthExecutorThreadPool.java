/*
 * Lazily creates, under a lock so only one is built, the thread pool used for health computation,
 * sized by health.computeTask.corePoolSize (default 10).
 */
package com.ixnodor.aops.metric.common;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HealthExecutorThreadPool{
    private static final Logger log = LoggerFactory.getLogger(HealthExecutorThreadPool.class);
    @Value("${health.computeTask.corePoolSize:10}")
    private int healthComputeCorePoolSize;

    private Object object = new Object();
    private ThreadPoolExecutor healthExecutorService;

    public ThreadPoolExecutor getHealthExecutorService(){
        synchronized (object){
            if(null == healthExecutorService) {
                // Core and maximum sizes are equal and the queue is unbounded, so with the default
                // 10 threads busy, further tasks wait in the queue instead of being rejected.
                healthExecutorService =    new ThreadPoolExecutor(healthComputeCorePoolSize, healthComputeCorePoolSize, 0,
                        TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<>());
            }
        }
        return healthExecutorService;
    }

}
