/*
 * Mutable holder of five settings with Lombok accessors; four fields are package-private.
 */
package com.ixnodor.aops.metric.model;

import lombok.Data;

@Data
public class AutoObject {
    private String thredholdType;
    String algorithm;
    String judgeRange;
    Integer sensitivity;
    Integer trainingDays;
}
