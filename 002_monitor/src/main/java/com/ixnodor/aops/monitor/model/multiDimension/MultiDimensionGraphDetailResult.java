/*
 * Holds a result made of two Long time values, normalTime and abnormalTime, plus a map from string
 * keys to lists of MultiDimensionGraphDetail entries, read and written through plain getters and
 * setters. equals, hashCode and toString all use the three fields in the same order. The map
 * starts as an empty HashMap, so callers can fill it through getResultMap without calling the
 * setter first.
 */
package com.ixnodor.aops.monitor.model.multiDimension;

import com.google.common.collect.Maps;

import io.swagger.annotations.ApiModel;

import java.util.List;
import java.util.Map;

@ApiModel
public class MultiDimensionGraphDetailResult {

    private Long normalTime;

    private Long abnormalTime;

    /**
     * Package-private and built with Guava's Maps.newHashMap, so it is non-null unless
     * setResultMap is given null. getResultMap returns this same map, so a caller's edits change
     * this object and its hash code.
     */
    Map<String, List<MultiDimensionGraphDetail>> resultMap = Maps.newHashMap();

    public Long getNormalTime() {
        return this.normalTime;
    }

    public Long getAbnormalTime() {
        return this.abnormalTime;
    }

    public Map<String, List<MultiDimensionGraphDetail>> getResultMap() {
        return this.resultMap;
    }

    public void setNormalTime(final Long normalTime) {
        this.normalTime = normalTime;
    }

    public void setAbnormalTime(final Long abnormalTime) {
        this.abnormalTime = abnormalTime;
    }

    /**
     * Replaces the map reference as given, without copying, so later changes to the caller's map
     * show up here too.
     */
    public void setResultMap(final Map<String, List<MultiDimensionGraphDetail>> resultMap) {
        this.resultMap = resultMap;
    }

    /**
     * Two results are equal when each field pair is either both null or equal by the field's own
     * equals. Long compares by value, and map equality compares the key sets and each list element
     * by element in order.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof MultiDimensionGraphDetailResult)) {
            return false;
        } else {
            final MultiDimensionGraphDetailResult other = (MultiDimensionGraphDetailResult) o;
            // Asking the other object's canEqual lets a subclass that overrides it refuse equality
            // with a plain instance, which keeps equals symmetric.
            if (!other.canEqual(this)) {
                return false;
            } else {
                Object this$normalTime = this.getNormalTime();
                Object other$normalTime = other.getNormalTime();
                if (this$normalTime == null) {
                    if (other$normalTime != null) {
                        return false;
                    }
                } else if (!this$normalTime.equals(other$normalTime)) {
                    return false;
                }

                Object this$abnormalTime = this.getAbnormalTime();
                Object other$abnormalTime = other.getAbnormalTime();
                if (this$abnormalTime == null) {
                    if (other$abnormalTime != null) {
                        return false;
                    }
                } else if (!this$abnormalTime.equals(other$abnormalTime)) {
                    return false;
                }

                Object this$resultMap = this.getResultMap();
                Object other$resultMap = other.getResultMap();
                if (this$resultMap == null) {
                    if (other$resultMap != null) {
                        return false;
                    }
                } else if (!this$resultMap.equals(other$resultMap)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(final Object other) {
        return other instanceof MultiDimensionGraphDetailResult;
    }

    /**
     * Folds the fields in the same order as equals, multiplying by 59 each time and adding 43 for
     * a null. With both times null and an empty map (hash 0), the steps give 102, then 6061, then
     * 6061*59+0 = 357599. int overflow wraps silently.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $normalTime = this.getNormalTime();
        result = result * 59 + ($normalTime == null ? 43 : $normalTime.hashCode());
        Object $abnormalTime = this.getAbnormalTime();
        result = result * 59 + ($abnormalTime == null ? 43 : $abnormalTime.hashCode());
        Object $resultMap = this.getResultMap();
        result = result * 59 + ($resultMap == null ? 43 : $resultMap.hashCode());
        return result;
    }

    public String toString() {
        return "MultiDimensionGraphDetailResult(normalTime=" + this.getNormalTime() + ", abnormalTime="
                + this.getAbnormalTime() + ", resultMap=" + this.getResultMap() + ")";
    }
}
