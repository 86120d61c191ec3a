/*
 * Holds the is_deleted value for rows that are not deleted, which is stored as 0.
 */
package com.ixnodor.aops.monitor.constant;

/**
 * 删除标识 is_deleted
 */
public enum DeletedEnum {

    /**
     * 未删除
     */
    not_delelted(0);

    private final Integer value;

    DeletedEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
