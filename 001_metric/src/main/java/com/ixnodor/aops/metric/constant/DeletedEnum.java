/*
 * Pairs each logical-delete state with the integer stored in is_deleted; getValue() gives that
 * integer.
 */
package com.ixnodor.aops.metric.constant;

/**
 * 逻辑删除标记（is_deleted 列）
 */
public enum DeletedEnum {

    /**
     * 未删除
     */
    not_delelted(0),
    /**
     * 已删除
     */
    deleted(1);

    private final int value;

    DeletedEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
