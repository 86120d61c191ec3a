package com.ixnodor.aops.monitor.enums.multiDimension;

/**
 * Constants carry no value, so callers match them by identity or name.
 */
public enum QueryFunctionEnum {

    /**
     * 使用自身
     * 同比
     * 差值
     * 比率
     * 计算贡献率
     */
    DEFAULT_ONE_SELF,
    TIME_SHIFT,
    CHANGE_VALUE,
    CHANGE_RATE,
    CONTRIBUTION_RATE
    ;

}
