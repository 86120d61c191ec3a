/*
 * Gives the two target query modes, card grouping and list, their integer type codes.
 */
package com.ixnodor.aops.monitor.enums;

/**
 * 实例查询类型
 */
public enum TargetListTypeEum {

    /**
     * 分类查询
     */
    CARD(1),
    /**
     * 列表查询
     */
    LIST(2);

    private int type;

    TargetListTypeEum(int type) {
        this.type  = type;
    }

    public int getType() {
        return type;
    }

}
