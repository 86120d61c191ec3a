/*
 * Holds one time-stamped point of a metric series (current, previous and difference values plus a
 * health score) on top of the inherited threshold fields. The nullable numeric fields are left out
 * of JSON when unset.
 */
package com.ixnodor.aops.metric.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@ApiModel
public class MetricGraph extends AlgorithmThreshold {
    private Long time;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Double currentValue;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Double previousValue;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Double diffValue;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Double health;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private boolean isAlone; // 异常孤立点

    /**
     * Sets only the timestamp and current value. The compared values and health stay null and so
     * are omitted from JSON.
     */
    public MetricGraph(Long time, Double currentValue) {
        this.time = time;
        this.currentValue = currentValue;
    }

}
