/*
 * Holds one judged point: a timestamp, an anomaly int and a value, plus an optional health figure
 * that JSON output omits when null.
 */
package com.ixnodor.aops.metric.model.alertStream;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AlertJudgeResultData implements Serializable {

    private Long timestamp;
    private int anomaly;
    private Double value;
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private Double metricHealth;

    /**
     * Leaves metricHealth null, so it is not written to JSON.
     */
    public AlertJudgeResultData(Long timestamp, int anomaly, Double value) {
        this.timestamp = timestamp;
        this.anomaly = anomaly;
        this.value = value;
    }
}
