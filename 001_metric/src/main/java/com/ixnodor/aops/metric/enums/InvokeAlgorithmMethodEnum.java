package com.ixnodor.aops.metric.enums;

/**
 * 算法任务调用方式, stored as AlgorithmTaskRecord.invokeType. SAVE_OFF (4) creates the DOIA task
 * in the stopped state.
 */
public enum InvokeAlgorithmMethodEnum {

    SAVE(1),
    DELETE(2),
    SAVE_UPDATE(3),
    SAVE_OFF(4),
    STATUS_UPDATE(5);

    private final int value;

    InvokeAlgorithmMethodEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for a null or unknown value.
     */
    public static InvokeAlgorithmMethodEnum getInvokeAlgorithmMethodEnum(Integer value) {
        if (value == null) {
            return null;
        }
        for (InvokeAlgorithmMethodEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
