/*
 * Registers a Caffeine-backed cache manager and an in-memory Micrometer registry as beans.
 */
package com.ixnodor.aops.metric.configuration;

import com.github.benmanes.caffeine.cache.Caffeine;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.concurrent.TimeUnit;

import org.springframework.cache.CacheManager;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 本地缓存与自定义指标的注册表：
 * caffeineCacheManager 供 @Cacheable(cacheManager = "caffeineCacheManager") 使用（其余缓存仍走 Redis 的 cacheManager）；
 * MeterRegistry 供 CustomMetricUtils 注册计数器与仪表。
 */
@Configuration
public class LocalCacheConfiguration {

    @Bean
    public CacheManager caffeineCacheManager() {
        CaffeineCacheManager cacheManager = new CaffeineCacheManager();
        // Each named cache keeps at most 10000 entries and drops an entry 10 minutes after it was
        // written, no matter how often it is read.
        cacheManager.setCaffeine(Caffeine.newBuilder().maximumSize(10000).expireAfterWrite(10, TimeUnit.MINUTES));
        return cacheManager;
    }

    @Bean
    public MeterRegistry meterRegistry() {
        // SimpleMeterRegistry holds meter values in memory and exports nothing by itself.
        return new SimpleMeterRegistry();
    }
}
