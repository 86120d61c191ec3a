/*
 * Holds one fit row of six values with Lombok getters, setters, toString and all-field
 * equals/hashCode; no empty constructor exists, so all six are set together.
 */
package com.ixnodor.aops.metric.entity;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class AlgorithmFitResult {
    /**
     * Stored as a Double here, while the detection result keeps its timestamp as a String.
     */
    private Double fit_timestamp;
    private Double fit_value;
    private Double fit_upper;
    private Double fit_lower;
    private Double fit_baseline;
    private Integer anomaly;

    public AlgorithmFitResult(Double fit_timestamp, Double fit_value, Double fit_upper, Double fit_lower, Double fit_baseline, Integer anomaly) {
        this.fit_timestamp = fit_timestamp;
        this.fit_value = fit_value;
        this.fit_upper = fit_upper;
        this.fit_lower = fit_lower;
        this.fit_baseline = fit_baseline;
        this.anomaly = anomaly;
    }
}
