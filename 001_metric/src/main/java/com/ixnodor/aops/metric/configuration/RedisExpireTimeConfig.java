/*
 * Holds Redis cache timing settings with Lombok-generated accessors: the read/update gap in
 * seconds (300 by default) and three xxl-job granularity strings (12h, 1m, 1h). The granularities
 * stay unparsed strings here, so interpreting their units is left to whoever reads them.
 */
package com.ixnodor.aops.metric.configuration;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
@Data
public class RedisExpireTimeConfig {

    /**
     * redis 保存“读”取时间 和“缓存更新”时间 差值秒数，默认5分钟
     */
    private @Value("${redis.modelci.diffSecond.expireAndUpdate:300}") long expireAndUpdateDiffSeconds;

    /**
     * CMDB同步xxljob中的任务开发时间粒度
     */
    private @Value("${xxl-job.cmdb.sync.granularity:12h}") String cmdbCiGranularity;

    /**
     * 检查Redis缓存的xxljob中的任务开发粒度
     */
    private @Value("${xxl-job.check.redis.alive.granularity:1m}") String checkRedisGranularity;

    /**
     * 规则缓存xxljob中的任务开发时间粒度
     */
    private @Value("${xxl-job.cacheMonitorRule.redis.alive.granularity:1h}") String cacheMonitorRuleGranularity;
}
