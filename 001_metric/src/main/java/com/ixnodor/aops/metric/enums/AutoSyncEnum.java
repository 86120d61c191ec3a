/*
 * Two flags with int values, 0 for NOT_AUTO_SYNC and 1 for AUTO_SYNC, read through getValue.
 */
package com.ixnodor.aops.metric.enums;

/**
 * 自动同步指标的标记
 **/
public enum AutoSyncEnum {

    NOT_AUTO_SYNC(0),
    AUTO_SYNC(1);

    private int value;

    AutoSyncEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
