/*
 * Serializable chart point holding a timestamp, current, previous and diff values, a health figure
 * and an isAlone flag, on top of AlgorithmThreshold's fields.
 */
package com.ixnodor.aops.monitor.model;

import io.swagger.annotations.ApiModel;
import lombok.Data;

import java.io.Serializable;

@ApiModel
@Data
public class MetricGraph extends AlgorithmThreshold implements Serializable {
    private Long time;
    private Double currentValue;
    private Double previousValue;
    private Double diffValue;
    private Double health;
    private boolean isAlone;
}
