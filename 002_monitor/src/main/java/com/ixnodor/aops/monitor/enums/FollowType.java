/*
 * Follow flag with its integer form: 0 for not followed, 1 for followed.
 */
package com.ixnodor.aops.monitor.enums;

public enum FollowType {
    /**
     * 不关注
     */
    NOT_FOLLOW(0),
    /**
     * 关注
     */
    FOLLOW(1);

    private int value;

    FollowType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
