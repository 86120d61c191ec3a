/*
 * Groups the dimensions to report on with the conditions that filter them, as one serializable
 * value with field-by-field equality.
 */
package com.ixnodor.aops.monitor.model;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 维度配置信息
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class DimensionConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 维度
     */
    private List<String> dimensions;

    /**
     * 维度条件
     */
    private List<DimensionCondition> dimensionConditions;

    public List<String> getDimensions() {
        return this.dimensions;
    }

    public List<DimensionCondition> getDimensionConditions() {
        return this.dimensionConditions;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show through this object.
     */
    public void setDimensions(final List<String> dimensions) {
        this.dimensions = dimensions;
    }

    public void setDimensionConditions(final List<DimensionCondition> dimensionConditions) {
        this.dimensionConditions = dimensionConditions;
    }

    /**
     * Both lists are compared with List.equals, so element order matters and each
     * DimensionCondition is matched by its own equals.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DimensionConfig)) return false;
        final DimensionConfig other = (DimensionConfig) o;
        // canEqual is asked of the other object, so a subclass that overrides it can refuse the
        // match from either side.
        if (!other.canEqual(this)) return false;
        final Object this$dimensions = this.getDimensions();
        final Object other$dimensions = other.getDimensions();
        if (this$dimensions == null ? other$dimensions != null : !this$dimensions.equals(other$dimensions))
            return false;
        final Object this$dimensionConditions = this.getDimensionConditions();
        final Object other$dimensionConditions = other.getDimensionConditions();
        if (this$dimensionConditions == null ? other$dimensionConditions != null : !this$dimensionConditions.equals(other$dimensionConditions))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof DimensionConfig;
    }

    @Override
    public int hashCode() {
        // Combines the two list hashes in the order equals checks them. With both lists null the
        // result is (1*59+43)*59+43 = 6061.
        final int PRIME = 59;
        int result = 1;
        final Object $dimensions = this.getDimensions();
        result = result * PRIME + ($dimensions == null ? 43 : $dimensions.hashCode());
        final Object $dimensionConditions = this.getDimensionConditions();
        result = result * PRIME + ($dimensionConditions == null ? 43 : $dimensionConditions.hashCode());
        return result;
    }
}
