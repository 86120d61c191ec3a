/*
 * Gives the result column name for each output field under four layouts, forecast, fit, detection
 * and Tima detect, selected by which getter the caller uses. DS names the timestamp column,
 * VALUE_YHAT the baseline, and the lower and upper rows the bounds.
 */
package com.ixnodor.aops.metric.enums;

public enum  AlgorithmResultColumnEnum {

    DS("forecast_timestamp","fit_timestamp","timestamp","timestamp"),
    VALUE_YHAT("forecast_baseline","fit_baseline","baseline","yhat"),
    VALUE_YHAT_LOWER("forecast_lower","fit_lower","value_lower","yhat_lower"),
    VALUE_YHAT_UPPER("forecast_upper","fit_upper","value_upper","yhat_upper"),
    /**
     * VALUE and ANOMALY carry an empty string as their forecast column, while the other three
     * layouts each name one.
     */
    VALUE("","fit_value","value","value"),
    ANOMALY("","anomaly","anomaly","anomaly");

    private String forecastColumn;
    private String fitColumn;
    private String detectionColumn;
    private String timaDetectColumn;

    AlgorithmResultColumnEnum(String forecastColumn, String fitColumn,String detectionColumn,String timaDetectColumn) {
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
