/*
 * Normalizes metric tag JSON so the same tag set always yields the same string, whatever order its
 * keys arrive in. A shared ObjectMapper sorts map keys when writing. String input is parsed into a
 * Map and written back out, and each result is held in a Caffeine cache keyed by the input. Map
 * input is written directly. Empty input of either kind gives "{}", and isNotEmpty treats "{}" as
 * having no tags.
 */
package com.ixnodor.aops.monitor.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TagsJsonUtil
 */
public class TagsJsonUtil {
    private static final Logger log = LoggerFactory.getLogger(TagsJsonUtil.class);

    private static ObjectMapper objectMapper;

    /**
     * TagsJsonUtil cache
     */
    private static final Cache<String, String> tagsOrderJsonCache = Caffeine.newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(Duration.ofHours(1))
            .build();

    static {
        objectMapper = new ObjectMapper();
        // With this setting Map entries are written in key order, so {"b":1,"a":2} becomes
        // {"a":2,"b":1}.
        objectMapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
    }

    /**
     * 保证tags key的顺序
     */
    public static String getTagsOrderJson(String metricTags) {
        try {
            if (StringUtils.isNotEmpty(metricTags)) {
                String tagsOrderJson = tagsOrderJsonCache.getIfPresent(metricTags);
                // A miss returns null, which isEmpty treats like an empty cached value, so the
                // JSON is parsed and written again.
                if (StringUtils.isEmpty(tagsOrderJson)) {
                    tagsOrderJson = objectMapper.writeValueAsString(objectMapper.readValue(metricTags, Map.class));
                    tagsOrderJsonCache.put(metricTags, tagsOrderJson);
                }
                metricTags = tagsOrderJson;
            } else {
                metricTags = "{}";
            }

        } catch (Exception e) {
            // If parsing fails, metricTags has not been reassigned yet, so the caller gets the
            // original input string back unchanged.
            log.error("TagsOrderJsonUtil getTagsOrderJson fail, tags is {}, error is {}", metricTags, LogUtils.getLogException(e));
        }
        return metricTags;
    }

    /**
     * 保证tags key的顺序
     */
    public static String getTagsOrderJson(Map<String, Object> metricTagMap) {
        // This "{}" is also what the caller gets back if writing the map fails.
        String metricTags = "{}";
        try {
            if (MapUtils.isNotEmpty(metricTagMap)) {
                if (MapUtils.isNotEmpty(metricTagMap)) {
                    metricTags = objectMapper.writeValueAsString(metricTagMap);
                }
            }
        } catch (Exception e) {
            log.error("TagsOrderJsonUtil getTagsOrderJson fail, tags is {}, error is {}", metricTags, LogUtils.getLogException(e));
        }
        return metricTags;
    }

    /**
     * tagsJson 是否非空
     */
    public static boolean isNotEmpty(String metricTags) {

        // Null, "" and "{}" all count as empty.
        return StringUtils.isNotEmpty(metricTags) && !"{}".equals(metricTags);
    }

}
