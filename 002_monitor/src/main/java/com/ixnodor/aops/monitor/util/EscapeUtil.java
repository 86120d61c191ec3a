/*
 * Escapes user text for a SQL LIKE search, using "/" as the escape character.
 */
package com.ixnodor.aops.monitor.util;

import org.apache.commons.lang3.StringUtils;

/**
 * 转义字符工具类
 */
public class EscapeUtil {


    /**
     * 模糊查询 转义字符
     */
    public static String escapeChar(String before) {
        if (StringUtils.isNotEmpty(before)) {
            // The "/" must be doubled first; otherwise the "/" added before "_" and "%" would
            // itself be escaped again.
            before = before.replace("/", "//");
            before = before.replace("_", "/_");
            before = before.replace("%", "/%");
            return before.trim();
        } else {
            // Both null and "" input give null.
            return null;
        }

    }
}
