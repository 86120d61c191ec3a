/*
 * Three sub-event types with int codes, ADD 1, PUT 2 and DEL 3, and a read-only map from code back
 * to constant built at class load.
 */
package com.ixnodor.aops.metric.enums;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * cmdb的子事件类型
 **/
public enum CMDBSubEventTypeEnum {

    ADD(1),
    PUT(2),
    DEL(3);

    private int value;

    private static final Map<Integer, CMDBSubEventTypeEnum> valueMap = Collections.unmodifiableMap(initializeValueMap());

    CMDBSubEventTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    private static Map<Integer, CMDBSubEventTypeEnum> initializeValueMap() {
        Map<Integer, CMDBSubEventTypeEnum> valueMap = new HashMap<>();
        for (CMDBSubEventTypeEnum e : EnumSet.allOf(CMDBSubEventTypeEnum.class)) {
            valueMap.put(e.getValue(), e);
        }
        return valueMap;
    }

    /**
     * Returns null for any code outside 1 to 3, such as 0, so callers must handle a missing
     * constant.
     */
    public static CMDBSubEventTypeEnum getByType(int type) {
        return valueMap.get(type);
    }

}
