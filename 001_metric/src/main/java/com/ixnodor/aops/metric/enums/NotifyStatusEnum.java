package com.ixnodor.aops.metric.enums;

/**
 * 监控规则通知算法平台的状态 (monitor rule notifyStatus); new rules start at 0.
 */
public enum NotifyStatusEnum {

    PENDING(0),
    SUCCESS(1);

    private final Integer value;

    NotifyStatusEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
