/*
 * Binds health-scoring settings from Spring properties: the kafka.message.healthScoreTopic key (no
 * default, so startup fails if it is unset), an interval size defaulting to 2, and a compute time
 * offset defaulting to 0. Refresh scope lets a context refresh rebuild this bean with changed
 * values and no restart.
 */
package com.ixnodor.aops.metric.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

@RefreshScope
@Configuration
public class HealthConfig {

    @Value("${kafka.message.healthScoreTopic}")
    private String topic;

    @Value("${health.original.interval:2}")
    private Integer queryOriginalIntervalSize;

    /**
     * health 任务计算时使用的时间偏移
     */
    @Value("${monitor.health.computeTimeOffset:0}")
    private int computeHealthTimeOffset;

    public String getTopic() {
        return topic;
    }

    public Integer getQueryOriginalIntervalSize() {
        return queryOriginalIntervalSize;
    }

    public int getComputeHealthTimeOffset() {
        return computeHealthTimeOffset;
    }
}
