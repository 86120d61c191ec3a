/*
 * Maps alert level labels to a numeric message code and an integer code, covering four levels from
 * 灾难 (code 4) down to 警告 (code 1). Two lookup maps keyed by the label string are built once from
 * every constant, and getByLevel and getCodeByLevel read them.
 */
package com.ixnodor.aops.metric.enums.monitorrule;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AlertLevelLanguageEnum {
    DISASTROUS("灾难", 4, 1150001L),
    CRITICAL("严重", 3, 1150002L),
    AVERAGE("中等", 2, 1150003L),
    WARNING("警告", 1, 1150004L),
    ;

    private String level;

    private Integer code;

    private long messageCode;

    AlertLevelLanguageEnum(final String level, final int code, final long messageCode) {
        this.level = level;
        this.code = code;
        this.messageCode = messageCode;
    }

    public String getLevel() {
        return level;
    }

    public long getMessageCode() {
        return messageCode;
    }

    public Integer getCode() {
        return code;
    }

    /**
     * Keys are the Chinese labels, so lookups must pass the exact label: 严重 gives 1150002 here and
     * 3 from codeMap, while an unknown or null label returns null.
     */
    private static final Map<String, Long> valueMap = Collections.unmodifiableMap(initializeValueMap());

    private static final Map<String, Integer> codeMap = Collections.unmodifiableMap(initializeCodeMap());

    private static Map<String, Long> initializeValueMap() {
        Map<String, Long> valueMap = new HashMap<>();
        for (final AlertLevelLanguageEnum e : EnumSet.allOf(AlertLevelLanguageEnum.class)) {
            valueMap.put(e.getLevel(), e.getMessageCode());
        }
        return valueMap;
    }
    private static Map<String, Integer> initializeCodeMap() {
        Map<String, Integer> codeMap = new HashMap<>();
        for (final AlertLevelLanguageEnum e : EnumSet.allOf(AlertLevelLanguageEnum.class)) {
            codeMap.put(e.getLevel(), e.getCode());
        }
        return codeMap;
    }

    /**
     * Returns a boxed Long, so unboxing the result for an unknown label throws
     * NullPointerException.
     */
    public static Long getByLevel(String level) {
        return valueMap.get(level);
    }

    public static Integer getCodeByLevel(String level) {
        return codeMap.get(level);
    }


}
