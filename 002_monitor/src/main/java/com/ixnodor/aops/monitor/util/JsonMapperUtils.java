package com.ixnodor.aops.monitor.util;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;

/**
 * Jackson json 工具类. Parse and write failures are rethrown unchecked as IllegalArgumentException;
 * unknown properties are ignored when reading.
 */
public class JsonMapperUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonMapperUtils() {
    }

    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    /**
     * A null or blank json gives null.
     */
    public static <T> T parse(String json, Class<T> clazz) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("parse json fail: " + json, e);
        }
    }

    /**
     * A null or blank json gives null.
     */
    public static <T> List<T> parseList(String json, Class<T> clazz) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        CollectionType type = MAPPER.getTypeFactory().constructCollectionType(List.class, clazz);
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("parse json list fail: " + json, e);
        }
    }

    /**
     * null gives null.
     */
    public static String toJSONString(Object object) {
        if (object == null) {
            return null;
        }
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("write json fail", e);
        }
    }

    /**
     * The tree of the json, or null when the text is not a json object or array (for example a
     * bare id).
     */
    public static JsonNode getJsonNodeFromJson(String json) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            JsonNode node = MAPPER.readTree(json);
            return node != null && node.isContainerNode() ? node : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Keeps only the given keys of a json object, in the order of keys; keys absent from the json
     * are skipped. For example {"a":1,"b":2,"c":3} with [c, a] gives {"c":3,"a":1}.
     */
    public static String extractPartFromJsonByKeys(String json, List<String> keys) {
        Map<?, ?> source = parse(json, Map.class);
        if (source == null || keys == null) {
            return json;
        }
        Map<String, Object> part = new LinkedHashMap<>();
        for (String key : keys) {
            if (source.containsKey(key)) {
                part.put(key, source.get(key));
            }
        }
        return toJSONString(part);
    }
}
