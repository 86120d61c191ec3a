/*
 * Describes one filter on a data field: the field key, a comparison, its threshold values, and a
 * compareValue taken from the comparison and kept out of JSON. The setters normalise values so
 * that, for comparisons whose value is a string, a list collapses to its first element whichever
 * of compare and values is set first.
 */
package com.ixnodor.aops.metric.model;

import com.ixnodor.aops.metric.enums.CompareEnum;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据维度过滤参数
 * 包含过滤字段、比较逻辑、阈值
 */

@ToString
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DimensionCondition implements Serializable {

    /**
     * 字段名
     */
    private String key;

    /**
     * 比较逻辑
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private CompareEnum compare;

    /**
     * 阈值
     */
    private Object values;

    /**
     * 进行比较的字符串
     */
    @JsonIgnore
    private String compareValue;


    /**
     * Resets compareValue from the comparison, discarding any earlier setCompareMark value. A null
     * compare leaves compareValue unchanged.
     */
    public void setCompare(CompareEnum compare) {
        this.compare = compare;
        if (null != compare) {
            this.compareValue = compare.getCompareValue();

            // 比较逻辑的值为字符串时，values若为list，只取第一个值
            if (CompareEnum.valueIsString(compare) && null != this.values && this.values instanceof List && !((List) this.values).isEmpty()) {
                this.values = ((List) this.values).get(0);
            }
        }
    }

    public void setValues(Object values) {
        // 比较逻辑的值为字符串时，values若为list，只取第一个值
        if (CompareEnum.valueIsString(compare) && null != values && values instanceof List && !((List) values).isEmpty()) {
            this.values = ((List) values).get(0);
        } else {
            this.values = values;
        }
    }

    public void setCompareMark(String compareMark) {
        if (StringUtils.isNotEmpty(compareMark)) {
            this.compareValue = compareMark;
        }
    }

    /**
     * Assigns fields directly, so neither the list collapse nor compareValue is applied.
     */
    public DimensionCondition(String key, CompareEnum compare, Object values) {
        this.key = key;
        this.compare = compare;
        this.values = values;
    }
}
