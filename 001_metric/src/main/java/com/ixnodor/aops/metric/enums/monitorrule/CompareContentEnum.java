/*
 * Names the two ways a period comparison can measure a difference, as a percentage or as a raw
 * value; toString returns the lowercase name.
 */
package com.ixnodor.aops.metric.enums.monitorrule;

/**
 * 点环比比较内容枚举
 *
 */
public enum CompareContentEnum {
    PERCENT("percent", "百分比差异"),
    VALUE("value", "数值差异");

    private String name;
    private String desc;

    @Override
    public String toString() {
        return this.name;
    }

    public String getDesc() {
        return desc;
    }

    CompareContentEnum(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }
}
