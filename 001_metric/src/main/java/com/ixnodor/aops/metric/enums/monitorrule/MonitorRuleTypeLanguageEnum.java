/*
 * Maps each monitor rule type number, 1 to 6, to a numeric message code through a map built once
 * from all constants.
 */
package com.ixnodor.aops.metric.enums.monitorrule;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MonitorRuleTypeLanguageEnum {

    THRESHOLD(1, 1120001L),
    COMPARION(2, 1120002L),
    ALGORITHM(3, 1120003L),
    RELEVANT(4, 1120004L),
    NODATA(5, 1120005L),
    JOINT(6, 1120006L);

    private int type;

    private long messageCode;

    MonitorRuleTypeLanguageEnum(final int type, final long messageCode) {
        this.type = type;
        this.messageCode = messageCode;
    }

    public int getType() {
        return type;
    }

    public long getMessageCode() {
        return messageCode;
    }

    /**
     * Built after the constants exist; the types are unique, so each type keeps its own code.
     */
    private static final Map<Integer, Long> valueMap = Collections.unmodifiableMap(initializeValueMap());

    private static Map<Integer, Long> initializeValueMap() {
        Map<Integer, Long> valueMap = new HashMap<>();
        for (final MonitorRuleTypeLanguageEnum e : EnumSet.allOf(MonitorRuleTypeLanguageEnum.class)) {
            valueMap.put(e.getType(), e.getMessageCode());
        }
        return valueMap;
    }

    /**
     * getByType(3) returns 1120003, and a type outside 1 to 6 returns null, which throws
     * NullPointerException if unboxed.
     */
    public static Long getByType(int type) {
        return valueMap.get(type);
    }
}
