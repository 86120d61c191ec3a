/*
 * Two boxed codes, 0 and 1, for the stored invokeStatus; there is no lookup from code back to
 * constant.
 */
package com.ixnodor.aops.metric.enums;

/**
 * 算法任务下发状态 (AlgorithmTaskRecord.invokeStatus)
 */
public enum InvokeStatusEnum {

    PENDING(0),
    SUCCESS(1);

    private final Integer value;

    InvokeStatusEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
