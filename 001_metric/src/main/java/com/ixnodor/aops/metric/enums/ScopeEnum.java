/*
 * Maps rule scope codes to the codes the Flink computation uses: MODEL 1 becomes 0 and TARGET 2
 * becomes 1.
 */
package com.ixnodor.aops.metric.enums;

/**
 * 监控规则基数范围
 *
 */
public enum ScopeEnum {

    /**
     * 模型基数
     */
    MODEL(1,0),
    /**
     * 实例基数
     */
    TARGET(2,1);

    private int value;
    private int flinkValue;

    ScopeEnum(int value,int flinkValue) {
        this.value = value;
        this.flinkValue = flinkValue;
    }

    public int getValue() {
        return value;
    }

    public int getFlinkValue() {
        return flinkValue;
    }

    /**
     * Returns null for an unknown scope, e.g. 3; unboxing that result into an int throws
     * NullPointerException.
     */
    public static Integer getFlinkValue(int value) {
        for(ScopeEnum m : ScopeEnum.values()){
            if(m.getValue() == value){
                return m.getFlinkValue();
            }
        }
        return null;
    }
}
