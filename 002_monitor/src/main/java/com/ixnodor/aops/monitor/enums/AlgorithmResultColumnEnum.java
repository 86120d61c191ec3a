/*
 * Maps each field of an algorithm result to its column name under four result layouts: forecast,
 * fit, detection and tima-detect. A caller picks the getter for its layout and reads that column.
 * An empty string means the layout has no such field, so VALUE is absent from forecast output and
 * ANOMALY exists only in the tima-detect layout.
 */
package com.ixnodor.aops.monitor.enums;

public enum AlgorithmResultColumnEnum {

    /**
     * 接口返回时间字段
     */
    DS("forecast_timestamp", "fit_timestamp", "timestamp", "timestamp"),
    /**
     * 接口返回基线字段
     */
    VALUE_YHAT("forecast_baseline", "fit_baseline", "baseline", "yhat"),

    /**
     * 接口返回基线下限字段
     */
    VALUE_YHAT_LOWER("forecast_lower", "fit_lower", "value_lower", "yhat_lower"),

    /**
     * 接口返回基线上限字段
     */
    VALUE_YHAT_UPPER("forecast_upper", "fit_upper", "value_upper", "yhat_upper"),

    /**
     * 实际值
     */
    VALUE("", "fit_value", "value", "value"),
    /**
     * 异常
     */
    ANOMALY("", "", "", "anomaly");

    private String forecastColumn;
    private String fitColumn;
    private String detectionColumn;
    /**
     * timadetect算法专用字段
     */
    private String timaDetectColumn;


    /**
     * Argument order is forecast, fit, detection, tima-detect, matching the four getters.
     */
    AlgorithmResultColumnEnum(String forecastColumn, String fitColumn, String detectionColumn, String timaDetectColumn) {
        this.forecastColumn = forecastColumn;
        this.fitColumn = fitColumn;
        this.detectionColumn = detectionColumn;
        this.timaDetectColumn = timaDetectColumn;
    }

    public String getForecastColumn() {
        return forecastColumn;
    }

    public String getFitColumn() {
        return fitColumn;
    }

    public String getDetectionColumn() {
        return detectionColumn;
    }

    public String getTimaDetectColumn() {
        return timaDetectColumn;
    }
}
