/*
 * Maps run states to their stored integers: active is 1 and inactive is 0.
 */
package com.ixnodor.aops.monitor.constant;

/**
 * 运行状态
 */
public enum StatusEnum {

    /**
     * 启用
     */
    active(1),
    /**
     * 停用
     */
    inactive(0);

    private final Integer value;

    StatusEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
