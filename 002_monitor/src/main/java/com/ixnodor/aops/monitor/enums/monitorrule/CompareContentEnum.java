/*
 * Names the two ways a period-over-period alert measures change: as a percentage or as an absolute
 * value.
 */
package com.ixnodor.aops.monitor.enums.monitorrule;

/**
* 同环比告警 告警条件枚举
 *
*/
public enum CompareContentEnum {
    PERCENT("percent", "百分比差异"),
    VALUE("value", "数值差异");
    
    private String name;
    private String desc;

    /**
     * Returns the lowercase key, such as percent, instead of the constant name.
     */
    @Override
    public String toString() {
        return this.name;
    }

    public String getDesc() {
        return desc;
    }

    private CompareContentEnum(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }
}
