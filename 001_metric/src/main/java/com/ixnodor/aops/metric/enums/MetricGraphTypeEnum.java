/*
 * Maps chart kinds for a metric query to int codes 1 to 3 and resolves a code back to its
 * constant.
 */
package com.ixnodor.aops.metric.enums;

/**
 * 指标查询图形类型
 */
public enum MetricGraphTypeEnum {
    /**
     * 静态阈值
     */
    STATIC_THRESHOLD(1),
    /**
     * 同环比
     */
    MONTH_ON_MONTH(2),
    /**
     * 智能算法
     */
    ALGORITHM(3);


    private int value;

    MetricGraphTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear scan over the constants; an unknown code, e.g. 4, returns null, so callers must check
     * before use.
     */
    public static MetricGraphTypeEnum getMetricGraphTypeEnum(int value){
        for(MetricGraphTypeEnum m : MetricGraphTypeEnum.values()){
            if(m.value == value){
                return m;
            }
        }
        return null;
    }
}
