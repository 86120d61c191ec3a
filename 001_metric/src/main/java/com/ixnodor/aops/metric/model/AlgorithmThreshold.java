/*
 * Holds one point of an algorithm result: a timestamp, upper and lower bounds, yhat, an anomaly
 * flag and a value.
 */
package com.ixnodor.aops.metric.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AlgorithmThreshold {
    /**
     * Jackson leaves each field out of the JSON when it is null, so a point built by the
     * four-argument constructor serializes without anomaly and value.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private Long timestamp;
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private Double up;
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private Double down;
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private Double yhat;
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private Integer anomaly;
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private Double value;

    public AlgorithmThreshold(Long timestamp, Double up, Double down, Double yhat) {
        this.timestamp = timestamp;
        this.up = up;
        this.down = down;
        this.yhat = yhat;
    }
}
