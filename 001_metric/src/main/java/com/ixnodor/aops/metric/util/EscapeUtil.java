/*
 * Puts / before each _ and %, after first doubling every existing /, so a literal slash stays
 * distinct from an escape; for example, a/b_c% becomes a//b/_c/%.
 */
package com.ixnodor.aops.metric.util;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串转义工具
 *
 */
public class EscapeUtil {

    /**
     * 将指定的字符串中的"_"和"%"用"/"转义，空串返回null
     */
    public static String escapeChar(String before) {
        if(StringUtils.isNotEmpty(before)) {
            before = before.replace("/", "//");
            before = before.replace("_", "/_");
            before = before.replace("%", "/%");
            // Trimming happens after escaping, so whitespace-only input returns an empty string,
            // not null.
            return before.trim();
        }
        return null;
    }
}
