/*
 * Carries a set of query parameters: a model id, a time range, a target name, metric tags and
 * keys, a dimension table, a database name, and dimension keys given both as a list and as a
 * single string. Each field has a plain getter and setter with no validation, so any field may be
 * null. equals, hashCode and toString cover all eleven fields in declaration order, so a new field
 * has to be added to all three to keep them consistent.
 */
package com.ixnodor.aops.monitor.model.multiDimension;

import io.swagger.annotations.ApiModel;

import java.util.List;

@ApiModel
public class MultiDimensionKeyAndValueVo {
    private String modelId;

    /**
     * Boxed Long, so an unset time is null rather than zero, and nothing here keeps startTime at
     * or below endTime.
     */
    private Long startTime;

    private Long endTime;

    private String targetName;

    /**
     * Stored as one string; this type does no parsing or splitting of the tags.
     */
    private String metricTags;

    private String metricKey;

    /**
     * Stored apart from metricKey and compared on its own, so two objects that differ only in this
     * field are unequal.
     */
    private String metricOriginKey;

    /**
     * dimensionTable and dbName are plain strings kept as given; nothing here joins or checks
     * them.
     */
    private String dimensionTable;

    private String dbName;

    /**
     * The list and the single dimensionKey are independent fields. Setting one does not update the
     * other, and both count in equality.
     */
    private List<String> dimensionKeys;

    private String dimensionKey;

    public String getModelId() {
        return this.modelId;
    }

    public Long getStartTime() {
        return this.startTime;
    }

    public Long getEndTime() {
        return this.endTime;
    }

    public String getTargetName() {
        return this.targetName;
    }

    public String getMetricTags() {
        return this.metricTags;
    }

    public String getMetricKey() {
        return this.metricKey;
    }

    public String getMetricOriginKey() {
        return this.metricOriginKey;
    }

    public String getDimensionTable() {
        return this.dimensionTable;
    }

    public String getDbName() {
        return this.dbName;
    }

    public List<String> getDimensionKeys() {
        return this.dimensionKeys;
    }

    public String getDimensionKey() {
        return this.dimensionKey;
    }

    public void setModelId(final String modelId) {
        this.modelId = modelId;
    }

    public void setStartTime(final Long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(final Long endTime) {
        this.endTime = endTime;
    }

    public void setTargetName(final String targetName) {
        this.targetName = targetName;
    }

    public void setMetricTags(final String metricTags) {
        this.metricTags = metricTags;
    }

    public void setMetricKey(final String metricKey) {
        this.metricKey = metricKey;
    }

    public void setMetricOriginKey(final String metricOriginKey) {
        this.metricOriginKey = metricOriginKey;
    }

    public void setDimensionTable(final String dimensionTable) {
        this.dimensionTable = dimensionTable;
    }

    public void setDbName(final String dbName) {
        this.dbName = dbName;
    }

    /**
     * Keeps the caller's list reference as given, so later edits to that list show up here and
     * change the hash code.
     */
    public void setDimensionKeys(final List<String> dimensionKeys) {
        this.dimensionKeys = dimensionKeys;
    }

    public void setDimensionKey(final String dimensionKey) {
        this.dimensionKey = dimensionKey;
    }

    /**
     * Compares the fields in declaration order and returns false at the first mismatch. A field
     * pair matches when both values are null or the left value's equals accepts the right.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof MultiDimensionKeyAndValueVo)) {
            return false;
        } else {
            final MultiDimensionKeyAndValueVo other = (MultiDimensionKeyAndValueVo) o;
            // Checking other.canEqual(this) lets a subclass that overrides canEqual decline
            // equality with this class, which keeps equals symmetric.
            if (!other.canEqual(this)) {
                return false;
            } else {
                Object this$modelId = this.getModelId();
                Object other$modelId = other.getModelId();
                if (this$modelId == null) {
                    if (other$modelId != null) {
                        return false;
                    }
                } else if (!this$modelId.equals(other$modelId)) {
                    return false;
                }

                // Long.equals compares by value, so two distinct Long objects holding the same
                // time match, while a null on only one side fails.
                Object this$startTime = this.getStartTime();
                Object other$startTime = other.getStartTime();
                if (this$startTime == null) {
                    if (other$startTime != null) {
                        return false;
                    }
                } else if (!this$startTime.equals(other$startTime)) {
                    return false;
                }

                Object this$endTime = this.getEndTime();
                Object other$endTime = other.getEndTime();
                if (this$endTime == null) {
                    if (other$endTime != null) {
                        return false;
                    }
                } else if (!this$endTime.equals(other$endTime)) {
                    return false;
                }

                Object this$targetName = this.getTargetName();
                Object other$targetName = other.getTargetName();
                if (this$targetName == null) {
                    if (other$targetName != null) {
                        return false;
                    }
                } else if (!this$targetName.equals(other$targetName)) {
                    return false;
                }

                Object this$metricTags = this.getMetricTags();
                Object other$metricTags = other.getMetricTags();
                if (this$metricTags == null) {
                    if (other$metricTags != null) {
                        return false;
                    }
                } else if (!this$metricTags.equals(other$metricTags)) {
                    return false;
                }

                Object this$metricKey = this.getMetricKey();
                Object other$metricKey = other.getMetricKey();
                if (this$metricKey == null) {
                    if (other$metricKey != null) {
                        return false;
                    }
                } else if (!this$metricKey.equals(other$metricKey)) {
                    return false;
                }

                Object this$metricOriginKey = this.getMetricOriginKey();
                Object other$metricOriginKey = other.getMetricOriginKey();
                if (this$metricOriginKey == null) {
                    if (other$metricOriginKey != null) {
                        return false;
                    }
                } else if (!this$metricOriginKey.equals(other$metricOriginKey)) {
                    return false;
                }

                Object this$dimensionTable = this.getDimensionTable();
                Object other$dimensionTable = other.getDimensionTable();
                if (this$dimensionTable == null) {
                    if (other$dimensionTable != null) {
                        return false;
                    }
                } else if (!this$dimensionTable.equals(other$dimensionTable)) {
                    return false;
                }

                Object this$dbName = this.getDbName();
                Object other$dbName = other.getDbName();
                if (this$dbName == null) {
                    if (other$dbName != null) {
                        return false;
                    }
                } else if (!this$dbName.equals(other$dbName)) {
                    return false;
                }

                // List equality depends on order: ["a","b"] and ["b","a"] are unequal, and an
                // empty list differs from null.
                Object this$dimensionKeys = this.getDimensionKeys();
                Object other$dimensionKeys = other.getDimensionKeys();
                if (this$dimensionKeys == null) {
                    if (other$dimensionKeys != null) {
                        return false;
                    }
                } else if (!this$dimensionKeys.equals(other$dimensionKeys)) {
                    return false;
                }

                Object this$dimensionKey = this.getDimensionKey();
                Object other$dimensionKey = other.getDimensionKey();
                if (this$dimensionKey == null) {
                    if (other$dimensionKey != null) {
                        return false;
                    }
                } else if (!this$dimensionKey.equals(other$dimensionKey)) {
                    return false;
                }

                return true;
            }
        }
    }

    /**
     * Returns true for this class and any subclass. A subclass that adds fields needs its own
     * override so that instances of the two classes never compare equal.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof MultiDimensionKeyAndValueVo;
    }

    /**
     * Folds the eleven fields in the same order as equals. The result starts at 1 and, for each
     * field, becomes result*59 plus the field's hash, or plus 43 when the field is null; with
     * modelId null the first step gives 102. Because the same fields feed equals and hashCode,
     * equal objects get equal hashes, and int overflow simply wraps.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $modelId = this.getModelId();
        result = result * 59 + ($modelId == null ? 43 : $modelId.hashCode());
        Object $startTime = this.getStartTime();
        result = result * 59 + ($startTime == null ? 43 : $startTime.hashCode());
        Object $endTime = this.getEndTime();
        result = result * 59 + ($endTime == null ? 43 : $endTime.hashCode());
        Object $targetName = this.getTargetName();
        result = result * 59 + ($targetName == null ? 43 : $targetName.hashCode());
        Object $metricTags = this.getMetricTags();
        result = result * 59 + ($metricTags == null ? 43 : $metricTags.hashCode());
        Object $metricKey = this.getMetricKey();
        result = result * 59 + ($metricKey == null ? 43 : $metricKey.hashCode());
        Object $metricOriginKey = this.getMetricOriginKey();
        result = result * 59 + ($metricOriginKey == null ? 43 : $metricOriginKey.hashCode());
        Object $dimensionTable = this.getDimensionTable();
        result = result * 59 + ($dimensionTable == null ? 43 : $dimensionTable.hashCode());
        Object $dbName = this.getDbName();
        result = result * 59 + ($dbName == null ? 43 : $dbName.hashCode());
        Object $dimensionKeys = this.getDimensionKeys();
        result = result * 59 + ($dimensionKeys == null ? 43 : $dimensionKeys.hashCode());
        Object $dimensionKey = this.getDimensionKey();
        result = result * 59 + ($dimensionKey == null ? 43 : $dimensionKey.hashCode());
        return result;
    }

    /**
     * Null fields print as the text null, and the dimensionKeys list prints through its own
     * toString.
     */
    public String toString() {
        return "MultiDimensionKeyAndValueVo(modelId=" + this.getModelId() + ", startTime=" + this.getStartTime()
                + ", endTime=" + this.getEndTime() + ", targetName=" + this.getTargetName() + ", metricTags="
                + this.getMetricTags() + ", metricKey=" + this.getMetricKey() + ", metricOriginKey=" + this
                .getMetricOriginKey() + ", dimensionTable=" + this.getDimensionTable() + ", dbName=" + this.getDbName()
                + ", dimensionKeys=" + this.getDimensionKeys() + ", dimensionKey=" + this.getDimensionKey() + ")";
    }
}
