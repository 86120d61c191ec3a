/*
 * Wraps a single map from string keys to lists of MultiDimensionValueVo entries, and bases
 * equality, hashing and the text form on that one map.
 */
package com.ixnodor.aops.monitor.model.multiDimension;

import java.util.List;
import java.util.Map;

public class MultiDimensionKeyAndValueResult {
    /**
     * Stays null until setDimensionMap is called, so getDimensionMap returns null on a new
     * instance.
     */
    private Map<String, List<MultiDimensionValueVo>> dimensionMap;

    public Map<String, List<MultiDimensionValueVo>> getDimensionMap() {
        return this.dimensionMap;
    }

    public void setDimensionMap(final Map<String, List<MultiDimensionValueVo>> dimensionMap) {
        this.dimensionMap = dimensionMap;
    }

    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof MultiDimensionKeyAndValueResult)) {
            return false;
        } else {
            final MultiDimensionKeyAndValueResult other = (MultiDimensionKeyAndValueResult) o;
            if (!other.canEqual(this)) {
                return false;
            } else {
                // A null map equals only another null map. Otherwise equality follows Map.equals,
                // which compares the lists under each key element by element in order.
                Object this$dimensionMap = this.getDimensionMap();
                Object other$dimensionMap = other.getDimensionMap();
                if (this$dimensionMap == null) {
                    if (other$dimensionMap != null) {
                        return false;
                    }
                } else if (!this$dimensionMap.equals(other$dimensionMap)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(final Object other) {
        return other instanceof MultiDimensionKeyAndValueResult;
    }

    /**
     * A null map hashes to 1*59+43 = 102; otherwise the result is 59 plus the map's own hash.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $dimensionMap = this.getDimensionMap();
        result = result * 59 + ($dimensionMap == null ? 43 : $dimensionMap.hashCode());
        return result;
    }

    public String toString() {
        return "MultiDimensionKeyAndValueResult(dimensionMap=" + this.getDimensionMap() + ")";
    }
}
