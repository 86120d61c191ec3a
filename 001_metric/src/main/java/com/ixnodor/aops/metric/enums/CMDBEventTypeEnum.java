/*
 * Two event types with int codes, CI as 1 and MODEL as 2, plus a read-only code-to-constant map
 * built once at class load for reverse lookup.
 */
package com.ixnodor.aops.metric.enums;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * cmdb事件类型枚举
 **/
public enum CMDBEventTypeEnum {

    CI(1),

    MODEL(2);

    private int value;

    private static final Map<Integer, CMDBEventTypeEnum> valueMap = Collections.unmodifiableMap(initializeValueMap());

    CMDBEventTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    private static Map<Integer, CMDBEventTypeEnum> initializeValueMap() {
        Map<Integer, CMDBEventTypeEnum> valueMap = new HashMap<>();
        for (CMDBEventTypeEnum e : EnumSet.allOf(CMDBEventTypeEnum.class)) {
            valueMap.put(e.getValue(), e);
        }
        return valueMap;
    }

    /**
     * Boxes the int for the map lookup; an unknown code such as 3 returns null rather than
     * throwing.
     */
    public static CMDBEventTypeEnum getByType(int type) {
        return valueMap.get(type);
    }
}
