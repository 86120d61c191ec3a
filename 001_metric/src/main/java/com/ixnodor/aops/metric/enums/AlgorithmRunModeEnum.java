/*
 * Three run modes, each carrying the lowercase string returned by getValue: both, forecast and
 * detect.
 */
package com.ixnodor.aops.metric.enums;

/**
 * 算法预测模式枚举
 **/
public enum AlgorithmRunModeEnum {

    BOTH("both"),

    FORECAST("forecast"),

    DETECT("detect");

    private String value;

    AlgorithmRunModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
