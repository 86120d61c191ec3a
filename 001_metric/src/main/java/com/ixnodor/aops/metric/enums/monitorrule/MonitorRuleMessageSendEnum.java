/*
 * Flags whether a monitor rule sends messages, with 0 for not sending and 1 for sending.
 */
package com.ixnodor.aops.metric.enums.monitorrule;

public enum MonitorRuleMessageSendEnum {
    NOT_SEND(0),
    SEND(1);
    
    MonitorRuleMessageSendEnum(int value) {
        this.value = value;
    }

    private int value;

    public int getValue() {
        return value;
    }
    
}
