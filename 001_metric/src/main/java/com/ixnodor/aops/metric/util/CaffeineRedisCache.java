/*
 * Keeps a local Caffeine cache in front of Redis reads: on a miss, the value is loaded through
 * RedisUtil, by either a plain get or a hash read, and stored for later calls. Both read paths,
 * put and invalidate share one key space, so a key first loaded as a hash is returned as that map
 * by the plain read until it expires or is invalidated.
 */
package com.ixnodor.aops.metric.util;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CaffeineRedisCache implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(CaffeineRedisCache.class);
    private volatile Cache<String, Object> cache;
    @Autowired
    private RedisUtil redisUtil;

    //缓存对象的最大个数
    @Value("${cache.local.cacheSize:15000}")
    private Integer CAFFEINE_CACHE_SIZE;

    //指定缓存的过期时间（秒）
    @Value("${cache.local.cacheSeconds:180}")
    private Integer CAFFEINE_CACHE_SECOND;

    /**
     * init runs after injection and has to finish before any read, because cache is null until
     * then.
     */
    @PostConstruct
    public void init() {
        //Caffeine缓存
        cache = Caffeine.newBuilder()
                // 超过当前最大缓存对象个数后，加入新的对象会导致其他对象被移除
                .maximumSize(CAFFEINE_CACHE_SIZE)
                //指定缓存的过期时间（秒）
                .expireAfterWrite(CAFFEINE_CACHE_SECOND, TimeUnit.SECONDS)
                .build();
    }

    //String
    public Object getForRedisGet(String key) {
        try {
            // Caffeine runs the loader once per key on a miss; a null result is not stored, so the
            // next call asks Redis again.
            return cache.get(key, t -> {
                Object o = redisUtil.get(key);
                return o;
            });
        } catch (Exception e) {
            // Any failure from Redis or the loader is logged and turned into a null result, the
            // same value a missing key gives.
            log.error("CaffeineLocalCache get fail, key is {}, error is {}", key, LogUtils.getLogException(e));
        }
        return null;
    }
    //Hash
    public Object getForRedisHmget(String key) {
        try {
            return cache.get(key, t -> {
                Object o = redisUtil.hmget(key);
                return o;
            });
        } catch (Exception e) {
            log.error("CaffeineLocalCache get fail, key is {}, error is {}", key, LogUtils.getLogException(e));
        }
        return null;
    }

    public void put(String key, Object object) {
        try {
            cache.put(key,object);
        } catch (Exception e) {
            log.error("CaffeineLocalCache put key:{} value:{}, error is {}", key, object, LogUtils.getLogException(e));
        }
    }

    public void invalidate(String key) {
        try {
            cache.invalidate(key);
        } catch (Exception e) {
            log.error("CaffeineLocalCache invalidate key:{} error is {}", key, LogUtils.getLogException(e));
        }
    }
}
