/*
 * Holds one parsed data_json point: the observed value, yhat with its upper and lower bounds, an
 * anomaly int and a significance.
 */
package com.ixnodor.aops.metric.model.alertStream;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DataJson implements Serializable {
    private long timestamp;
    private double value;
    private double yhat_upper;
    private double yhat;
    private double yhat_lower;
    private int anomaly;
    private float signaficance;
}
