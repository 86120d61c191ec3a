package com.ixnodor.aops.monitor.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.SessionCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis 访问工具. Keys, values and hash entries are plain strings, the same layout the metric
 * service writes (its template uses StringRedisSerializer throughout).
 */
@Component
public class RedisUtil {

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    public Object get(String key) {
        return key == null ? null : stringRedisTemplate.opsForValue().get(key);
    }

    public void set(String key, String value) {
        stringRedisTemplate.opsForValue().set(key, value);
    }

    /**
     * A time of 0 or less (e.g. -1) stores the value without expiry.
     */
    public void set(String key, String value, long seconds) {
        if (seconds > 0) {
            stringRedisTemplate.opsForValue().set(key, value, seconds, TimeUnit.SECONDS);
        } else {
            stringRedisTemplate.opsForValue().set(key, value);
        }
    }

    /**
     * The field names of a hash; empty when the key is absent.
     */
    public Set<Object> hkey(String key) {
        return stringRedisTemplate.opsForHash().keys(key);
    }

    /**
     * All fields of a hash; empty when the key is absent.
     */
    public Map<Object, Object> hmget(String key) {
        return stringRedisTemplate.opsForHash().entries(key);
    }

    /**
     * All fields of each hash, read in one pipeline, in the iteration order of keys. An absent key
     * gives an empty map.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> hgetPipelined(Set<String> keys) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (keys == null || keys.isEmpty()) {
            return result;
        }
        List<Object> replies = stringRedisTemplate.executePipelined(new SessionCallback<Object>() {
            @Override
            public <K, V> Object execute(RedisOperations<K, V> operations) throws DataAccessException {
                HashOperations<String, Object, Object> hashOperations =
                        ((RedisOperations<String, String>) operations).opsForHash();
                for (String key : keys) {
                    hashOperations.entries(key);
                }
                return null;
            }
        });
        for (Object reply : replies) {
            result.add((Map<String, Object>) reply);
        }
        return result;
    }
}
