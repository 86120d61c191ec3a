/*
 * Lists the aggregation operations for alert rules. Each has a lowercase key, a label, and
 * expression templates for plain and conditional use.
 */
package com.ixnodor.aops.monitor.enums.monitorrule;

/**
 * 告警运算类型枚举
 *
 */
public enum AggEnum {

    /**
     * {0} takes the aggregated argument and {1} the condition of the If form. Empty templates mean
     * no expression is offered.
     */
    SUM("sum", "总值", "sum({0})", "sumIf({0},{1})"),
    MIN("min", "最小值", "min({0})", "minIf({0},{1})"),
    MAX("max", "最大值", "max({0})", "maxIf({0},{1})"),
    AVG("avg", "平均值", "avg({0})", "avgIf({0},{1})"),
    ATLEASTONCE("atleastonce", "至少一次", "", ""),
    ATALLTIMES("atalltimes", "总是", "", ""),
    COUNT("count", "计数", "count({0})", "");

    private String name;
    private String desc;
    private String expression;
    private String ifExpression;

    /**
     * Returns the lowercase key, so printing gives sum, while valueOf still needs the constant
     * name SUM.
     */
    @Override
    public String toString() {
        return this.name;
    }

    AggEnum(String name, String desc, String expression, String ifExpression) {
        this.name = name;
        this.desc = desc;
        this.expression = expression;
        this.ifExpression = ifExpression;
    }

    public String getExpression() {
        return expression;
    }


    public String getName() {
        return name;
    }

    public String getIfExpression() {
        return ifExpression;
    }

    public String getDesc() {
        return desc;
    }

    public static void main(String[] args) {
        AggEnum agg = AggEnum.valueOf("SUM");
        System.out.println(agg);
    }
}
