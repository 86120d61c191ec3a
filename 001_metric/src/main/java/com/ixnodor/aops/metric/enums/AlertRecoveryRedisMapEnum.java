/*
 * Holds two key strings, returned by getValue; TARGET_NAME's key is metric_name, not target_name.
 */
package com.ixnodor.aops.metric.enums;

public enum AlertRecoveryRedisMapEnum {

    TIMESTAMP("timestamp"),
    TARGET_NAME("metric_name");

    private String value;

    AlertRecoveryRedisMapEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
