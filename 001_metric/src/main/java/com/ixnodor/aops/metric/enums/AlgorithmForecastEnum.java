/*
 * Three plain constants, FORECAST, FIT and DETECTION, with no fields or behaviour of their own.
 */
package com.ixnodor.aops.metric.enums;

/**
 * 算法预测类型枚举
 **/
public enum AlgorithmForecastEnum {

    FORECAST,

    FIT,

    DETECTION;

}
