package com.ixnodor.aops.metric.enums;

/**
 * Flink计算配置的t1至t5列, numbered from 1 in the order of the aggregation configs.
 */
public enum FlinkCalculationConfigColumnEnum {

    T1(1, "t1"),
    T2(2, "t2"),
    T3(3, "t3"),
    T4(4, "t4"),
    T5(5, "t5");

    private final int index;
    private final String column;

    FlinkCalculationConfigColumnEnum(int index, String column) {
        this.index = index;
        this.column = column;
    }

    public int getIndex() {
        return index;
    }

    public String getColumn() {
        return column;
    }

    /**
     * Returns null for an index outside 1 to 5.
     */
    public static FlinkCalculationConfigColumnEnum getFlinkCalculationConfigColumnEnum(int index) {
        for (FlinkCalculationConfigColumnEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }
}
