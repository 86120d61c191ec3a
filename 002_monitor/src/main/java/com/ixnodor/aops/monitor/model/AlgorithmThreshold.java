/*
 * Holds one threshold point with up, down and yhat values and an anomaly code; Jackson skips
 * timestamp and value, so they are left out of JSON.
 */
package com.ixnodor.aops.monitor.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AlgorithmThreshold implements Serializable {
    @JsonIgnore
    private Long timestamp;
    private Double up;
    private Double down;
    private Double yhat;
    private Integer anomaly;
    @JsonIgnore
    private Double value;

    /**
     * Leaves anomaly and value null.
     */
    public AlgorithmThreshold(Long timestamp, Double up, Double down, Double yhat) {
        this.timestamp = timestamp;
        this.up = up;
        this.down = down;
        this.yhat = yhat;
    }
}
