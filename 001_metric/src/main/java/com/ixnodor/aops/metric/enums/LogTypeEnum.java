/*
 * Gives three log kinds the int codes 1, 2 and 3, read through getValue; there is no reverse
 * lookup.
 */
package com.ixnodor.aops.metric.enums;

/**
 * 日志记录枚举类
 */
public enum LogTypeEnum {

    OPRRATION(1),
    SYSTEM(2),
    LOGIN(3);

    private int value;

    LogTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
