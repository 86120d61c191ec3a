/*
 * Pairs each aggregation constant with the function text it carries, such as quantile(0.5) for
 * P50, and resolves constants by their Java name through a map that is filled once when the class
 * loads.
 */
package com.ixnodor.aops.monitor.enums.multiDimension;

import com.google.common.collect.Maps;

import java.util.Map;

public enum AggFuncEnum {

    /**
     * 平均值
     * 最大值
     * 最小值
     * 求和
     * 计数
     * 中位数
     * 第75位百分数
     * 第90位百分数
     * 第95位百分数
     * 第99位百分数
     */
    AVG("avg"),
    MAX("max"),
    MIN("min"),
    SUM("sum"),
    COUNT("count"),
    P50("quantile(0.5)"),
    P75("quantile(0.75)"),
    P90("quantile(0.90)"),
    P95("quantile(0.95)"),
    P99("quantile(0.99)"),
    ;
    private final String value;
    private static Map<String, AggFuncEnum> map = Maps.newHashMap();

    static {
        AggFuncEnum[] values = AggFuncEnum.values();
        for (AggFuncEnum value : values) {
            map.put(value.name(), value);
        }
    }

    public String getValue() {
        return value;
    }

    AggFuncEnum(String value) {
        this.value = value;
    }

    /**
     * The lookup uses the constant name, so "P99" finds P99, while "quantile(0.99)" or an unknown
     * name returns null.
     */
    public static AggFuncEnum toEnumByName(String name){
        return map.get(name);
    }
}
