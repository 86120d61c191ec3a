/*
 * An alert point judged by an algorithm, adding upper and lower bounds.
 */
package com.ixnodor.aops.metric.model.monitorrule.alert;

import lombok.Data;

/**
 * 算法判断的点
 */
@Data
public class AlgorithmDataPoint extends AlertDataPoint{
    private Double upperBoundary;
    private Double lowerBoundary;
}
