/*
 * Lazily creates one shared scheduled pool for derived metric computation, sized by
 * derivedMetric.computeTask.corePoolSize (default 10). The pool exists only when the compute type
 * is SCHEDULED_SQL; the lock makes concurrent first calls create it once.
 */
package com.ixnodor.aops.metric.common;

import com.ixnodor.aops.metric.enums.DerivedMetricComputeTypeEnum;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ExecutorThreadPool{
    private static final Logger log = LoggerFactory.getLogger(ExecutorThreadPool.class);
    @Value("${derivedMetric.computeTask.corePoolSize:10}")
    private int derivedMetricComputeCorePoolSize;
    @Value("${derivedMetric.computeTask.derivedMetricComputeType:SCHEDULED_SQL}")
    private String derivedMetricComputeType;

    private Object object = new Object();
    private ScheduledExecutorService scheduledExecutorService;

    public ScheduledExecutorService getScheduledExecutorService(){

        synchronized (object){
            // With any type other than SCHEDULED_SQL nothing is created and every call returns
            // null, so callers must check for null.
            if(null == scheduledExecutorService && DerivedMetricComputeTypeEnum.SCHEDULED_SQL.name().equals(derivedMetricComputeType)) {
                scheduledExecutorService = new ScheduledThreadPoolExecutor(derivedMetricComputeCorePoolSize);
            }
        }
        return scheduledExecutorService;
    }

}
