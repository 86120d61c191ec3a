/*
 * Wraps one shared Jackson ObjectMapper in static helpers that write values as JSON and read them
 * back as classes, lists, generic types, trees and maps. The string parsers return null for null
 * or empty input without calling Jackson, but getJsonNodeFromJson and extractPartFromJsonByKeys
 * pass the text straight through. parse runs the text through Java unescaping and then calls
 * parseNoUnescape, so that step is the only difference between them. extractPartFromJsonByKeys
 * chains getJsonNodeFromJson and toJSONString, so its read and write errors surface as the same
 * UncheckedIOException.
 */
package com.ixnodor.aops.metric.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Jackson 工具类，共用一个 ObjectMapper（忽略未知属性）。
 * 除 getMapper 外，JSON 错误以 UncheckedIOException 抛出；需要处理受检异常时直接用 getMapper()
 */
public class JsonMapperUtils {

    /**
     * Built once when the class loads. With FAIL_ON_UNKNOWN_PROPERTIES off, a JSON field that the
     * target class lacks is skipped, so {"a":1,"extra":2} still reads into a class that only has
     * a.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonMapperUtils() {
    }

    /**
     * Returns the shared instance itself, so a configure call on it also changes how every helper
     * here parses and writes.
     */
    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    public static String toJSONString(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 先做 Java 反转义（如 \" 转为 "），再解析；空串返回 null
     */
    public static <T> T parse(String json, Class<T> clazz) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        // unescapeJava turns backslash sequences into the characters they represent, so the text
        // {\"a\":1} becomes {"a":1} before parsing. It also rewrites escapes inside string values.
        return parseNoUnescape(StringEscapeUtils.unescapeJava(json), clazz);
    }

    /**
     * 不做反转义直接解析，用于值里嵌有 JSON 字符串的内容；空串返回 null
     */
    public static <T> T parseNoUnescape(String json, Class<T> clazz) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 解析 JSON 数组；空串返回 null
     */
    public static <T> List<T> parseList(String json, Class<T> clazz) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        try {
            // The List type is built at run time so the elements come back as clazz. Reading into
            // plain List.class would give LinkedHashMap elements instead.
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, clazz));
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Despite the name, the result is whatever the TypeReference describes, such as Map<String,
     * List<Long>>. A Class object cannot carry nested generic types, so those need this overload.
     */
    public static <T> T parseList(String json, TypeReference<T> typeReference) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        try {
            return MAPPER.readValue(json, typeReference);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static JsonNode getJsonNodeFromJson(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> convertValueToMap(Object object) {
        // convertValue goes through Jackson's token model rather than text, so bean properties
        // become map entries and nested beans become nested maps. The cast from the raw Map is why
        // the warning is suppressed.
        return MAPPER.convertValue(object, Map.class);
    }

    /**
     * 只保留 JSON 对象中指定的 key，返回新的 JSON 字符串
     */
    public static String extractPartFromJsonByKeys(String json, List<String> keys) {
        JsonNode node = getJsonNodeFromJson(json);
        ObjectNode result = MAPPER.createObjectNode();
        // Keys missing from the source are skipped rather than written as null, so keys [a, c] on
        // {"a":1,"b":2} give {"a":1}. A source that is not an object has no fields and yields {}.
        for (String key : keys) {
            if (node.has(key)) {
                result.set(key, node.get(key));
            }
        }
        return toJSONString(result);
    }
}
