/*
 * A Spring bean that routes plain, hash and pipelined Redis commands through the injected
 * RedisTemplate. The single-key helpers go through the template's value and hash operations. The
 * pipelined batch helpers work on the raw connection and turn every key, field and value into
 * bytes with the string serializer in bytes(). Most write helpers catch exceptions, log them with
 * the key and return false. Reads such as get, hmget, hkey and hgetPipelined, and the deletes del
 * and hdel, let failures reach the caller.
 */
package com.ixnodor.aops.metric.util;

import com.ixnodor.aops.metric.common.ConstantConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.stereotype.Component;

/**
 * Redis 操作工具，基于 RedisConfiguration 的 redisTemplate（键和值都按字符串序列化，写入的值须为字符串）
 */
@Component
public class RedisUtil {
    private static final Logger log = LoggerFactory.getLogger(RedisUtil.class);

    /**
     * Used only by the pipelined methods, which bypass the template's serializers. Keys written
     * here must match the encoding the template itself uses for string keys.
     */
    private static final RedisSerializer<String> STRING_SERIALIZER = RedisSerializer.string();

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * 拼接业务 key：前缀 "m_" 加各部分以 "_" 连接，如 ("rule", "12", "AL") 得到 "m_rule_12_AL"
     */
    public String getRedisKey(String... keys) {
        // With no parts, String.join returns an empty string, so the result is the prefix alone. A
        // null part is joined as the text "null".
        return ConstantConfiguration.REDIS_KEY_SERVER_PREFIX + String.join(ConstantConfiguration.UNDERSCORE, keys);
    }

    public boolean hasKey(String key) {
        try {
            // hasKey returns a Boolean that may be null, and equals turns that into false. A Redis
            // error also gives false, so callers cannot tell a missing key from a failed lookup.
            return Boolean.TRUE.equals(redisTemplate.hasKey(key));
        } catch (Exception e) {
            log.error("RedisUtil hasKey fail, key is {}", key, e);
            return false;
        }
    }

    public void del(String... keys) {
        if (keys != null && keys.length > 0) {
            redisTemplate.delete(Arrays.asList(keys));
        }
    }

    public Object get(String key) {
        // A null key returns null without calling Redis.
        return key == null ? null : redisTemplate.opsForValue().get(key);
    }

    /**
     * time 为过期秒数，小于等于 0 时不过期
     */
    public boolean set(String key, Object value, long time) {
        try {
            if (time > 0) {
                redisTemplate.opsForValue().set(key, value, time, TimeUnit.SECONDS);
            } else {
                // A plain SET replaces any earlier expiry on the key, so writing with time 0 makes
                // a previously expiring key persistent.
                redisTemplate.opsForValue().set(key, value);
            }
            return true;
        } catch (Exception e) {
            log.error("RedisUtil set fail, key is {}", key, e);
            return false;
        }
    }

    public Map<Object, Object> hmget(String key) {
        return redisTemplate.opsForHash().entries(key);
    }

    public Set<Object> hkey(String key) {
        return redisTemplate.opsForHash().keys(key);
    }

    public boolean hmset(String key, Map<String, Object> map) {
        return hmset(key, map, 0);
    }

    /**
     * time 为过期秒数，小于等于 0 时不设置过期
     */
    public boolean hmset(String key, Map<String, Object> map, long time) {
        try {
            redisTemplate.opsForHash().putAll(key, map);
            if (time > 0) {
                // EXPIRE is sent after the hash write as a separate command, so the expiry covers
                // the whole hash. It restarts each time this is called with a positive time.
                redisTemplate.expire(key, time, TimeUnit.SECONDS);
            }
            return true;
        } catch (Exception e) {
            log.error("RedisUtil hmset fail, key is {}", key, e);
            return false;
        }
    }

    /**
     * 写入一个 hash 项并设置整个 key 的过期秒数（小于等于 0 时不设置）
     */
    public boolean hset(String key, String item, Object value, long time) {
        try {
            // Each call with a positive time resets the expiry of the whole hash, not just this
            // item. Items written earlier therefore live as long as the latest write.
            redisTemplate.opsForHash().put(key, item, value);
            if (time > 0) {
                redisTemplate.expire(key, time, TimeUnit.SECONDS);
            }
            return true;
        } catch (Exception e) {
            log.error("RedisUtil hset fail, key is {}", key, e);
            return false;
        }
    }

    public void hdel(String key, Object... items) {
        if (items != null && items.length > 0) {
            redisTemplate.opsForHash().delete(key, items);
        }
    }

    /**
     * 以管道批量写入多个 hash：外层 key 为 Redis key，内层为该 hash 的项，值按 String.valueOf 写入
     */
    public boolean hmsetPipelined(Map<Object, Map<String, Object>> data) {
        try {
            // executePipelined requires the callback to return null. Replies are collected from
            // the pipeline rather than taken from the callback's return value.
            redisTemplate.executePipelined((RedisCallback<Object>) connection -> {
                data.forEach((key, hash) -> {
                    if (hash == null || hash.isEmpty()) {
                        return;
                    }
                    Map<byte[], byte[]> fields = new HashMap<>(hash.size());
                    // Values are stringified with String.valueOf, so a null value is stored as the
                    // text "null" and 12 as "12". The key is stringified the same way.
                    hash.forEach((field, value) -> fields.put(bytes(field), bytes(String.valueOf(value))));
                    connection.hashCommands().hMSet(bytes(String.valueOf(key)), fields);
                });
                return null;
            });
            return true;
        } catch (Exception e) {
            log.error("RedisUtil hmsetPipelined fail", e);
            return false;
        }
    }

    /**
     * 以管道批量读取多个 hash 的全部项，不存在的 key 不出现在结果中
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> hgetPipelined(Set<String> keys) {
        // Replies come back in the order the keys were iterated, and the template deserializes
        // them. Exceptions are not caught here, unlike the pipelined writers.
        List<Object> results = redisTemplate.executePipelined((RedisCallback<Object>) connection -> {
            keys.forEach(key -> connection.hashCommands().hGetAll(bytes(key)));
            return null;
        });
        List<Map<String, Object>> list = new ArrayList<>(results.size());
        for (Object result : results) {
            // HGETALL on a missing key returns an empty hash, and this skips it. As a result, the
            // list positions no longer line up with the iteration order of keys.
            if (result instanceof Map && !((Map<?, ?>) result).isEmpty()) {
                list.add((Map<String, Object>) result);
            }
        }
        return list;
    }

    /**
     * 以管道批量删除多个 key
     */
    public boolean hdelPipelined(Set<Object> keys) {
        try {
            redisTemplate.executePipelined((RedisCallback<Object>) connection -> {
                keys.forEach(key -> connection.keyCommands().del(bytes(String.valueOf(key))));
                return null;
            });
            return true;
        } catch (Exception e) {
            log.error("RedisUtil hdelPipelined fail", e);
            return false;
        }
    }

    /**
     * 以管道批量删除多个 hash 中的指定项：外层 key 为 Redis key，值为要删除的项
     */
    public boolean hdelPipelinedHashKey(Map<Object, Set<String>> data) {
        try {
            redisTemplate.executePipelined((RedisCallback<Object>) connection -> {
                data.forEach((key, fields) -> {
                    if (fields == null || fields.isEmpty()) {
                        return;
                    }
                    // The field set is turned into an array of byte arrays because HDEL takes all
                    // the fields of one key in a single command. Entries with no fields are
                    // skipped before this point, so hDel never gets an empty field list.
                    connection.hashCommands().hDel(bytes(String.valueOf(key)),
                            fields.stream().map(RedisUtil::bytes).toArray(byte[][]::new));
                });
                return null;
            });
            return true;
        } catch (Exception e) {
            log.error("RedisUtil hdelPipelinedHashKey fail", e);
            return false;
        }
    }

    /**
     * Serializes one string with the shared string serializer. All pipelined keys, fields and
     * values pass through here.
     */
    private static byte[] bytes(String value) {
        return STRING_SERIALIZER.serialize(value);
    }
}
