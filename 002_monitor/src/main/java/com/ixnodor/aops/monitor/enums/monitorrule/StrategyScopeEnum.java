package com.ixnodor.aops.monitor.enums.monitorrule;

/**
 * 监控策略范围; MODEL and TARGET share their values with ScopeEnum.
 */
public enum StrategyScopeEnum {

    /**
     * 模型
     */
    MODEL(1),
    /**
     * 实例
     */
    TARGET(2);

    private final Integer value;

    StrategyScopeEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
