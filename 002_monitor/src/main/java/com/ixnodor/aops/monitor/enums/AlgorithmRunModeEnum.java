/*
 * Algorithm run modes, each with a lowercase string value: both, forecast or detect.
 */
package com.ixnodor.aops.monitor.enums;

public enum AlgorithmRunModeEnum {
    /**
     * 组合
     */
    BOTH("both"),
    /**
     * 预测
     */
    FORECAST("forecast"),
    /**
     * 检测
     */
    DETECT("detect");

    /**
     * Lowercase text form returned by getValue.
     */
    private String value;

    AlgorithmRunModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
