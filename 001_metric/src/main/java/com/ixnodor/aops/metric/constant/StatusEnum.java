/*
 * Pairs each run state with the integer stored in status columns; MonitorRuleEntity compares its
 * columns against getValue().
 */
package com.ixnodor.aops.metric.constant;

/**
 * 运行状态：策略/规则/健康度/数据源
 */
public enum StatusEnum {

    /**
     * 停用
     */
    inactive(0),
    /**
     * 启用
     */
    active(1),
    /**
     * 数据源主键已变更
     */
    isChanged(2);

    private final int value;

    StatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
