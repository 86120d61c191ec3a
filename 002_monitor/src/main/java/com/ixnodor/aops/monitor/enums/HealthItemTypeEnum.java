/*
 * Health item kinds with integer codes: 1 for metric, 2 for health.
 */
package com.ixnodor.aops.monitor.enums;

public enum HealthItemTypeEnum {

    METRIC_TYPE(1),
    HEALTH_TYPE(2),
    ;

    private int value;

    private HealthItemTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
