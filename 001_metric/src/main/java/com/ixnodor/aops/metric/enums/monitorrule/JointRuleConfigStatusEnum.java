/*
 * Marks a joint rule configuration as abnormal (0) or normal (1); getValue returns the stored
 * integer.
 */
package com.ixnodor.aops.metric.enums.monitorrule;

public enum JointRuleConfigStatusEnum {

    ABNORMAL(0),

    NORMAL(1);

    private int value;

    JointRuleConfigStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
