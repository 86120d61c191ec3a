/*
 * Names the aggregations a monitor rule can apply, each with a numeric code and expression
 * patterns holding {0} and {1} placeholders; for example, replacing {0} with v in SUM's pattern
 * gives sum(v).
 */
package com.ixnodor.aops.metric.enums.monitorrule;

/**
 * 聚合枚举
 *
 *
 */
public enum  AggEnum {
    SUM("sum", 1140001, "sum({0})", "sumIf({0},{1})"),
    MIN("min", 1140002, "min({0})", "minIf({0},{1})"),
    MAX("max", 1140003, "max({0})", "maxIf({0},{1})"),
    AVG("avg", 1140004, "avg({0})", "avgIf({0},{1})"),
    /**
     * These two have empty patterns, and COUNT has an empty conditional pattern.
     */
    ATLEASTONCE("atleastonce", 1140005, "", ""),
    ATALLTIMES("atalltimes", 1140006, "", ""),
    COUNT("count", 1140007, "count({0})", "");

    private String name;
    private long desc;
    private String expression;
    private String ifExpression;

    /**
     * Returns the lowercase name, so string concatenation yields sum rather than SUM.
     */
    @Override
    public String toString() {
        return this.name;
    }

    AggEnum(String name, long desc, String expression, String ifExpression) {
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

    public long getDesc() {
        return desc;
    }




}
