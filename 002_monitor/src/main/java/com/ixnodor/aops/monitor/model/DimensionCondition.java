/*
 * Holds one dimension filter: a dimension key, a comparison operator, its value or values, and the
 * operator's compareValue string. When the operator takes a single string, setCompare and
 * setValues store only the first element of a list, so JSON binding ends in the same state
 * whichever property comes first. equals and hashCode cover all four fields.
 */
package com.ixnodor.aops.monitor.model;

import com.ixnodor.aops.monitor.enums.CompareEnum;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 维度条件信息
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class DimensionCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 维度
     */
    private String key;


    /**
     * 比较符
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private CompareEnum compare;

    /**
     * 多个值
     */
    private Object values;

    /**
     * Jackson neither reads nor writes this field. setCompare fills it from the operator, so only
     * compare has to travel.
     */
    @JsonIgnore
    private String compareValue;

    /**
     * When a compare takes a single string value, a List already held in values is cut to its
     * first element. The result is then the same whichever setter runs first. An empty list is kept
     * as it is. A null compare leaves compareValue as it was.
     */
    public void setCompare(CompareEnum compare) {
        this.compare = compare;
        if(null != compare) {
            // This is the only method that refreshes compareValue. Setting values or key never
            // changes it.
            this.compareValue = compare.getCompareValue();
            if(CompareEnum.valueIsString(compare)) {
                if(null != values && values instanceof List && !((List) values).isEmpty()) {
                    this.values = ((List) values).get(0);
                }
            }
        }
    }

    /**
     * Example: with a string-valued compare already set, ["x","y"] is stored as "x". If values
     * arrives first, setCompare cuts it down afterwards.
     */
    public void setValues(Object values) {
        if(CompareEnum.valueIsString(compare)) {
            if(null != values && values instanceof List && !((List) values).isEmpty()) {
                this.values = ((List) values).get(0);
                return;
            }
        }
        // Non-list values, empty lists and values for list-taking operators are stored as given.
        this.values = values;
    }

    /**
     * Assigns the fields directly and bypasses both setters. A list stays whole even for a
     * string-valued compare, and compareValue stays null.
     */
    public DimensionCondition(String key, CompareEnum compare, Object values) {
        this.key = key;
        this.compare = compare;
        this.values = values;
    }

    public String getKey() {
        return this.key;
    }

    public CompareEnum getCompare() {
        return this.compare;
    }

    public Object getValues() {
        return this.values;
    }

    public String getCompareValue() {
        return this.compareValue;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public void setCompareValue(final String compareValue) {
        this.compareValue = compareValue;
    }

    /**
     * values is compared with its own equals, so a one-element list is not equal to that element
     * on its own. canEqual is asked of the other object, which keeps the test symmetric when a
     * subclass narrows it.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DimensionCondition)) return false;
        final DimensionCondition other = (DimensionCondition) o;
        if (!other.canEqual(this)) return false;
        final Object this$key = this.getKey();
        final Object other$key = other.getKey();
        if (this$key == null ? other$key != null : !this$key.equals(other$key)) return false;
        final Object this$compare = this.getCompare();
        final Object other$compare = other.getCompare();
        if (this$compare == null ? other$compare != null : !this$compare.equals(other$compare)) return false;
        final Object this$values = this.getValues();
        final Object other$values = other.getValues();
        if (this$values == null ? other$values != null : !this$values.equals(other$values)) return false;
        final Object this$compareValue = this.getCompareValue();
        final Object other$compareValue = other.getCompareValue();
        if (this$compareValue == null ? other$compareValue != null : !this$compareValue.equals(other$compareValue))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof DimensionCondition;
    }

    @Override
    public int hashCode() {
        // Mixes the same four fields that equals compares, with 43 standing in for null, so equal
        // objects get equal hashes.
        final int PRIME = 59;
        int result = 1;
        final Object $key = this.getKey();
        result = result * PRIME + ($key == null ? 43 : $key.hashCode());
        final Object $compare = this.getCompare();
        result = result * PRIME + ($compare == null ? 43 : $compare.hashCode());
        final Object $values = this.getValues();
        result = result * PRIME + ($values == null ? 43 : $values.hashCode());
        final Object $compareValue = this.getCompareValue();
        result = result * PRIME + ($compareValue == null ? 43 : $compareValue.hashCode());
        return result;
    }
}
