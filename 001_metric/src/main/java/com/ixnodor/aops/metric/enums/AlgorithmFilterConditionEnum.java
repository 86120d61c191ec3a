/*
 * Six filter condition operators; getCode returns each one's code, which in every case equals the
 * constant's own name.
 */
package com.ixnodor.aops.metric.enums;

/**
 * 过滤条件枚举
 **/
public enum AlgorithmFilterConditionEnum {

    IN("IN"),
    NIN("NIN"),
    E("E"),
    NE("NE"),
    LIKE("LIKE"),
    NLIKE("NLIKE");

    private String code;

    AlgorithmFilterConditionEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
