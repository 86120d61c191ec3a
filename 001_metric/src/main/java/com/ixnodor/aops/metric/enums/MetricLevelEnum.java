/*
 * Pairs each metric level with a code, 0 or 10, and a display name, and resolves a code back
 * through a static map built once.
 */
package com.ixnodor.aops.metric.enums;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * 指标级别枚举
 */
public enum MetricLevelEnum {

    NORMAL(0,"普通指标"),
    DEADLINE(10,"生死线指标");

    private Integer value;

    private String name;
    MetricLevelEnum(Integer value,String name){
        this.value = value;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null for a code not in the map, e.g. 5, and also for a null code, since there is no
     * null key.
     */
    public static MetricLevelEnum getEnumByValue(Integer value){
        return valueMap.get(value);
    }

    /**
     * Built during class initialization, after every constant exists, and wrapped unmodifiable so
     * the shared lookup cannot be changed.
     */
    private static final Map<Integer, MetricLevelEnum> valueMap = Collections.unmodifiableMap(initializeValueMap());

    private static Map<Integer, MetricLevelEnum> initializeValueMap() {
        Map<Integer, MetricLevelEnum> valueMap = new HashMap();
        for (MetricLevelEnum e : EnumSet.allOf(MetricLevelEnum.class)) {
            valueMap.put(e.getValue(),e);
        }
        return valueMap;
    }


    public Integer getValue() {
        return value;
    }
}
