/*
 * Maps time units to their one-letter suffixes d, h, m and s, with a read-only map from suffix to
 * constant built once at class load. Lookups go either by exact suffix or by the first suffix
 * found inside a longer interval string.
 */
package com.ixnodor.aops.metric.enums;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * 时间粒度单位枚举
 **/
public enum AlgorithmIntervalEnum {

    DAY("d"),
    HOUR("h"),
    MINUTE("m"),
    SECOND("s");


    private final String localUnit;

    private static final Map<String, AlgorithmIntervalEnum> map = Collections.unmodifiableMap(initializeValueMap());

    AlgorithmIntervalEnum(String localUnit) {
        this.localUnit = localUnit;
    }

    public String getLocalUnit() {
        return localUnit;
    }

    private static Map<String, AlgorithmIntervalEnum> initializeValueMap() {
        Map<String, AlgorithmIntervalEnum> valueMap = new HashMap<>();
        for (AlgorithmIntervalEnum e : EnumSet.allOf(AlgorithmIntervalEnum.class)) {
            valueMap.put(e.getLocalUnit(), e);
        }
        return valueMap;
    }

    /**
     * An instance method that reads only the shared map, so any constant can serve as receiver; an
     * unknown unit returns null.
     */
    public AlgorithmIntervalEnum toEmumByLocalUnit(String localUnit) {
        return map.get(localUnit);
    }

    /**
     * The first key hit in HashMap iteration order wins, so 1h30m, which holds both h and m, may
     * match either; no match returns null and a null interval throws.
     */
    public static AlgorithmIntervalEnum toEmumByLikeLocalUnit(String interval){
        for (Map.Entry<String, AlgorithmIntervalEnum> entry : map.entrySet()) {
            if (interval.contains(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

}
