package com.ixnodor.aops.monitor.configuration;

import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Configuration;

/**
 * Turns on @Cacheable (targets, incidentList, maxTimeHealthDataList); the cache manager is Boot's Caffeine one,
 * set by spring.cache.* in application.yml.
 */
@EnableCaching
@Configuration
public class CacheConfiguration {
}
