/*
 * Names three kinds of algorithm output: forecast, fit and detection.
 */
package com.ixnodor.aops.monitor.enums;

public enum AlgorithmForecastEnum {
    /**
     * 预测
     */
    FORECAST,
    /**
     * 拟合
     */
    FIT,
    /**
     * 检测
     */
    DETECTION
}
