/*
 * Pairs a dimension value string with a selected flag that defaults to false, and bases equality,
 * hashing and the text form on both fields.
 */
package com.ixnodor.aops.monitor.model.multiDimension;

public class MultiDimensionValueVo {
    /**
     * A primitive boolean, so it is never null; its accessors are named isSelect and setSelect.
     */
    private boolean isSelect = false;

    private String dimensionValue;

    public boolean isSelect() {
        return this.isSelect;
    }

    public String getDimensionValue() {
        return this.dimensionValue;
    }

    public void setSelect(final boolean isSelect) {
        this.isSelect = isSelect;
    }

    public void setDimensionValue(final String dimensionValue) {
        this.dimensionValue = dimensionValue;
    }

    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof MultiDimensionValueVo)) {
            return false;
        } else {
            final MultiDimensionValueVo other = (MultiDimensionValueVo) o;
            if (!other.canEqual(this)) {
                return false;
            } else if (this.isSelect() != other.isSelect()) {
                return false;
            } else {
                Object this$dimensionValue = this.getDimensionValue();
                Object other$dimensionValue = other.getDimensionValue();
                if (this$dimensionValue == null) {
                    if (other$dimensionValue != null) {
                        return false;
                    }
                } else if (!this$dimensionValue.equals(other$dimensionValue)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(final Object other) {
        return other instanceof MultiDimensionValueVo;
    }

    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        // A true flag adds 79 and a false flag adds 97. For a new instance with a null value, the
        // hash is (1*59+97)*59+43 = 9247.
        result = result * 59 + (this.isSelect() ? 79 : 97);
        Object $dimensionValue = this.getDimensionValue();
        result = result * 59 + ($dimensionValue == null ? 43 : $dimensionValue.hashCode());
        return result;
    }

    public String toString() {
        return "MultiDimensionValueVo(isSelect=" + this.isSelect() + ", dimensionValue=" + this.getDimensionValue()
                + ")";
    }
}
