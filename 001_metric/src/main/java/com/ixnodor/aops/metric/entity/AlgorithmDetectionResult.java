/*
 * Holds one row of six values as a mutable bean. Lombok adds getters, setters, toString and
 * equals/hashCode over every field, and the six-argument constructor is the only constructor.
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
public class AlgorithmDetectionResult {
    private String timestamp;
    private Double value;
    private Double yhat_upper;
    private Double yhat_lower;
    private Double yhat;
    /**
     * Boxed types let each field be null; the generated equals treats two nulls as matching.
     */
    private Integer anomaly;

    public AlgorithmDetectionResult(String timestamp, Double value, Double yhat_upper, Double yhat_lower, Double yhat, Integer anomaly) {
        this.timestamp = timestamp;
        this.value = value;
        this.yhat_upper = yhat_upper;
        this.yhat_lower = yhat_lower;
        this.yhat = yhat;
        this.anomaly = anomaly;
    }
}
