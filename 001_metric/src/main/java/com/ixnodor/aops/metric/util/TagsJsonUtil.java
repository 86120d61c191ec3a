/*
 * Normalises metric tag JSON so that equal tags produce equal text, by reading it into a map and
 * writing it back with keys sorted. The string form goes through a shared Caffeine cache keyed by
 * the unescaped input, while the map form is serialised directly with no caching. Null or empty
 * input becomes "{}", which isNotEmpty then treats as having no tags.
 */
package com.ixnodor.aops.metric.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: metric tags json处理工具类
 */
public class TagsJsonUtil {
    private final static Logger log = LoggerFactory.getLogger(TagsJsonUtil.class);
    private static ObjectMapper objectMapper;

    static {
        // Both overloads share this mapper; keeping null values and sorting map entries by key
        // makes the output independent of the input key order.
        objectMapper = new ObjectMapper();
        // 序列化的时候是否判断null值
        objectMapper.setDefaultPropertyInclusion(JsonInclude.Value.construct(
                                                         JsonInclude.Include.ALWAYS, JsonInclude.Include.ALWAYS));
        objectMapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
    }

    // 格式化后的tags缓存
    private final static Cache<String, String> tagsOrderJsonCache = Caffeine.newBuilder()
            // 最大缓存条目1000，
            .maximumSize(1000)
            // 过期策略：写入1小时后自动过期
            .expireAfterWrite(Duration.ofHours(1)).build();

    public static String getTagsOrderJson(String metricTags) {
        try {
            if (StringUtils.isNotEmpty(metricTags)) {
                // Escaped quotes such as \"a\" are turned back into plain JSON before parsing, and
                // this unescaped text is also the cache key.
                metricTags = StringEscapeUtils.unescapeJava(metricTags);
                String tagsOrderJson = tagsOrderJsonCache.getIfPresent(metricTags);
                if (StringUtils.isEmpty(tagsOrderJson)) {
                    // 对字符串格式的 tags 按照 key 进行排序
                    tagsOrderJson = objectMapper.writeValueAsString(objectMapper.readValue(metricTags, Map.class));
                    tagsOrderJsonCache.put(metricTags, tagsOrderJson);
                }
                metricTags = tagsOrderJson;
            } else {
                metricTags = "{}";
            }

        } catch (Exception e) {
            // After a parse failure the method returns the unescaped input as it is, not "{}".
            log.error("TagsJsonUtil string getTagsOrderJson fail, tags is {}, error is {}", metricTags,
                    LogUtils.getLogException(e));
        }
        return metricTags;
    }

    public static String getTagsOrderJson(Map<String, Object> metricTagMap) {
        String metricTags = "{}";
        try {
            if (MapUtils.isNotEmpty(metricTagMap)) {
                // Keys come out sorted because of the mapper setting; on failure the result stays
                // "{}".
                metricTags = objectMapper.writeValueAsString(metricTagMap);
            }
        } catch (Exception e) {
            log.error("TagsJsonUtil map getTagsOrderJson fail, tags is {}, error is {}", metricTags, LogUtils.getLogException(e));
        }
        return metricTags;
    }

    // tag json of string "{}"
    public static boolean isNotEmpty(String metricTags) {
        // Only the exact text "{}" counts as empty, so "{ }" with a space is reported as not
        // empty.
        return StringUtils.isNotEmpty(metricTags) && !"{}".equals(metricTags);
    }

}
