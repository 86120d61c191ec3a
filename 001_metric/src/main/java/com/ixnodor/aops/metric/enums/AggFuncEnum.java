/*
 * Names the five aggregate functions and exposes their constant names as a read-only string set.
 */
package com.ixnodor.aops.metric.enums;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum AggFuncEnum{

    AVG, MAX, MIN, SUM, COUNT;

    /**
     * Built once at class load from values(); lookups are case-sensitive, so "avg" is not in the
     * set.
     */
    public static final Set<String> AggFunc = Collections.unmodifiableSet(initializeAggFunc());

    private static Set<String> initializeAggFunc() {
        Set<String> set = new HashSet<>();
        for (AggFuncEnum value : AggFuncEnum.values()) {
            set.add(value.name());
        }
        return set;
    }
}
