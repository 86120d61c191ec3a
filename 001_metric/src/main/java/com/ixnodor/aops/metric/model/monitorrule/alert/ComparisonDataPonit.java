/*
 * Extends the alert point with the value it was compared against.
 */
package com.ixnodor.aops.metric.model.monitorrule.alert;

import lombok.Data;

/**
 * 同环比比较的点
 */
@Data
public class ComparisonDataPonit extends AlertDataPoint{
    private Double compareValue;
}
