package com.ixnodor.aops.monitor.entity;

import javax.persistence.Column;
import javax.persistence.Table;

@Table
public class CallChainMetricData {
    @Column(name = "ci_id")
    private String ciId;
    /**
     * Column names are matched as written. Three break the snake_case pattern of the rest:
     * targetName, previous_targetName and targetModel. Renaming any of them changes which column
     * is read.
     */
    @Column(name = "targetName")
    private String targetName;
    @Column(name = "previous_ci_id")
    private String previousCiId;
    @Column(name = "previous_targetName")
    private String previousTargetName;
    @Column(name = "next_ci_id")
    private String nextCiId;
    @Column(name = "next_target_name")
    private String nextTargetName;
    @Column(name = "root_ci_id")
    private String rootCiId;
    @Column(name = "root_target_name")
    private String rootTargetName;
    @Column(name = "root_group_id")
    private String rootGroupId;
    @Column(name = "root_group_name")
    private String rootGroupName;
    @Column(name = "targetModel")
    private String targetModel;
    @Column(name = "trace_id")
    private String traceId;
    @Column(name = "span_id")
    private String spanId;
    @Column(name = "parent_span_id")
    private String parentSpanId;
    @Column(name = "metric_tags")
    private String metricTags;
    /**
     * The four time fields, the two durations and metricValue are boxed, so an unset value stays
     * null rather than 0 and only matches another null in equals.
     */
    @Column(name = "start_time")
    private Long startTime;
    @Column(name = "end_time")
    private Long endTime;
    @Column(name = "metric_time")
    private Long metricTime;
    @Column(name = "trace_start_time")
    private Long traceStartTime;
    @Column(name = "trace_duration")
    private Long traceDuration;
    @Column(name = "duration")
    private Long duration;
    @Column(name = "metric_key")
    private String metricKey;
    @Column(name = "metric_value")
    private Double metricValue;

    public String getCiId() {
        return this.ciId;
    }

    public String getTargetName() {
        return this.targetName;
    }

    public String getPreviousCiId() {
        return this.previousCiId;
    }

    public String getPreviousTargetName() {
        return this.previousTargetName;
    }

    public String getNextCiId() {
        return this.nextCiId;
    }

    public String getNextTargetName() {
        return this.nextTargetName;
    }

    public String getRootCiId() {
        return this.rootCiId;
    }

    public String getRootTargetName() {
        return this.rootTargetName;
    }

    public String getRootGroupId() {
        return this.rootGroupId;
    }

    public String getRootGroupName() {
        return this.rootGroupName;
    }

    public String getTargetModel() {
        return this.targetModel;
    }

    public String getTraceId() {
        return this.traceId;
    }

    public String getSpanId() {
        return this.spanId;
    }

    public String getParentSpanId() {
        return this.parentSpanId;
    }

    public String getMetricTags() {
        return this.metricTags;
    }

    public Long getStartTime() {
        return this.startTime;
    }

    public Long getEndTime() {
        return this.endTime;
    }

    public Long getMetricTime() {
        return this.metricTime;
    }

    public Long getTraceStartTime() {
        return this.traceStartTime;
    }

    public Long getTraceDuration() {
        return this.traceDuration;
    }

    public Long getDuration() {
        return this.duration;
    }

    public String getMetricKey() {
        return this.metricKey;
    }

    public Double getMetricValue() {
        return this.metricValue;
    }

    public void setCiId(final String ciId) {
        this.ciId = ciId;
    }

    public void setTargetName(final String targetName) {
        this.targetName = targetName;
    }

    public void setPreviousCiId(final String previousCiId) {
        this.previousCiId = previousCiId;
    }

    public void setPreviousTargetName(final String previousTargetName) {
        this.previousTargetName = previousTargetName;
    }

    public void setNextCiId(final String nextCiId) {
        this.nextCiId = nextCiId;
    }

    public void setNextTargetName(final String nextTargetName) {
        this.nextTargetName = nextTargetName;
    }

    public void setRootCiId(final String rootCiId) {
        this.rootCiId = rootCiId;
    }

    public void setRootTargetName(final String rootTargetName) {
        this.rootTargetName = rootTargetName;
    }

    public void setRootGroupId(final String rootGroupId) {
        this.rootGroupId = rootGroupId;
    }

    public void setRootGroupName(final String rootGroupName) {
        this.rootGroupName = rootGroupName;
    }

    public void setTargetModel(final String targetModel) {
        this.targetModel = targetModel;
    }

    public void setTraceId(final String traceId) {
        this.traceId = traceId;
    }

    public void setSpanId(final String spanId) {
        this.spanId = spanId;
    }

    public void setParentSpanId(final String parentSpanId) {
        this.parentSpanId = parentSpanId;
    }

    public void setMetricTags(final String metricTags) {
        this.metricTags = metricTags;
    }

    public void setStartTime(final Long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(final Long endTime) {
        this.endTime = endTime;
    }

    public void setMetricTime(final Long metricTime) {
        this.metricTime = metricTime;
    }

    public void setTraceStartTime(final Long traceStartTime) {
        this.traceStartTime = traceStartTime;
    }

    public void setTraceDuration(final Long traceDuration) {
        this.traceDuration = traceDuration;
    }

    public void setDuration(final Long duration) {
        this.duration = duration;
    }

    public void setMetricKey(final String metricKey) {
        this.metricKey = metricKey;
    }

    public void setMetricValue(final Double metricValue) {
        this.metricValue = metricValue;
    }

    /**
     * Value equality over all 23 fields in declaration order; the first mismatch returns false. A
     * field added to the class has to go here and into hashCode, or equal objects could hash
     * apart.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        // instanceof admits subclasses; the canEqual check below lets a subclass that overrides
        // canEqual refuse equality, which keeps the relation symmetric.
        if (!(o instanceof CallChainMetricData)) {
            return false;
        }
        CallChainMetricData other = (CallChainMetricData) o;
        // Asks the other object rather than this one, so a subclass's narrower canEqual decides
        // the result whichever side equals is called on.
        if (!other.canEqual(this)) {
            return false;
        }
        // Fields are read through getters, so a subclass overriding a getter changes what is
        // compared.
        Object this$ciId = this.getCiId();
        Object other$ciId = other.getCiId();
        // Null-safe: two nulls match, a null against a value does not. Every block below follows
        // the same rule.
        if (this$ciId == null ? other$ciId != null : !this$ciId.equals(other$ciId)) {
            return false;
        }
        Object this$targetName = this.getTargetName();
        Object other$targetName = other.getTargetName();
        if (this$targetName == null ? other$targetName != null : !this$targetName.equals(other$targetName)) {
            return false;
        }
        Object this$previousCiId = this.getPreviousCiId();
        Object other$previousCiId = other.getPreviousCiId();
        if (this$previousCiId == null ? other$previousCiId != null : !this$previousCiId.equals(other$previousCiId)) {
            return false;
        }
        Object this$previousTargetName = this.getPreviousTargetName();
        Object other$previousTargetName = other.getPreviousTargetName();
        if (this$previousTargetName == null ? other$previousTargetName != null : !this$previousTargetName.equals(other$previousTargetName)) {
            return false;
        }
        Object this$nextCiId = this.getNextCiId();
        Object other$nextCiId = other.getNextCiId();
        if (this$nextCiId == null ? other$nextCiId != null : !this$nextCiId.equals(other$nextCiId)) {
            return false;
        }
        Object this$nextTargetName = this.getNextTargetName();
        Object other$nextTargetName = other.getNextTargetName();
        if (this$nextTargetName == null ? other$nextTargetName != null : !this$nextTargetName.equals(other$nextTargetName)) {
            return false;
        }
        Object this$rootCiId = this.getRootCiId();
        Object other$rootCiId = other.getRootCiId();
        if (this$rootCiId == null ? other$rootCiId != null : !this$rootCiId.equals(other$rootCiId)) {
            return false;
        }
        Object this$rootTargetName = this.getRootTargetName();
        Object other$rootTargetName = other.getRootTargetName();
        if (this$rootTargetName == null ? other$rootTargetName != null : !this$rootTargetName.equals(other$rootTargetName)) {
            return false;
        }
        Object this$rootGroupId = this.getRootGroupId();
        Object other$rootGroupId = other.getRootGroupId();
        if (this$rootGroupId == null ? other$rootGroupId != null : !this$rootGroupId.equals(other$rootGroupId)) {
            return false;
        }
        Object this$rootGroupName = this.getRootGroupName();
        Object other$rootGroupName = other.getRootGroupName();
        if (this$rootGroupName == null ? other$rootGroupName != null : !this$rootGroupName.equals(other$rootGroupName)) {
            return false;
        }
        Object this$targetModel = this.getTargetModel();
        Object other$targetModel = other.getTargetModel();
        if (this$targetModel == null ? other$targetModel != null : !this$targetModel.equals(other$targetModel)) {
            return false;
        }
        Object this$traceId = this.getTraceId();
        Object other$traceId = other.getTraceId();
        if (this$traceId == null ? other$traceId != null : !this$traceId.equals(other$traceId)) {
            return false;
        }
        Object this$spanId = this.getSpanId();
        Object other$spanId = other.getSpanId();
        if (this$spanId == null ? other$spanId != null : !this$spanId.equals(other$spanId)) {
            return false;
        }
        Object this$parentSpanId = this.getParentSpanId();
        Object other$parentSpanId = other.getParentSpanId();
        if (this$parentSpanId == null ? other$parentSpanId != null : !this$parentSpanId.equals(other$parentSpanId)) {
            return false;
        }
        Object this$metricTags = this.getMetricTags();
        Object other$metricTags = other.getMetricTags();
        if (this$metricTags == null ? other$metricTags != null : !this$metricTags.equals(other$metricTags)) {
            return false;
        }
        Object this$startTime = this.getStartTime();
        Object other$startTime = other.getStartTime();
        if (this$startTime == null ? other$startTime != null : !this$startTime.equals(other$startTime)) {
            return false;
        }
        Object this$endTime = this.getEndTime();
        Object other$endTime = other.getEndTime();
        if (this$endTime == null ? other$endTime != null : !this$endTime.equals(other$endTime)) {
            return false;
        }
        Object this$metricTime = this.getMetricTime();
        Object other$metricTime = other.getMetricTime();
        if (this$metricTime == null ? other$metricTime != null : !this$metricTime.equals(other$metricTime)) {
            return false;
        }
        Object this$traceStartTime = this.getTraceStartTime();
        Object other$traceStartTime = other.getTraceStartTime();
        if (this$traceStartTime == null ? other$traceStartTime != null : !this$traceStartTime.equals(other$traceStartTime)) {
            return false;
        }
        Object this$traceDuration = this.getTraceDuration();
        Object other$traceDuration = other.getTraceDuration();
        if (this$traceDuration == null ? other$traceDuration != null : !this$traceDuration.equals(other$traceDuration)) {
            return false;
        }
        Object this$duration = this.getDuration();
        Object other$duration = other.getDuration();
        if (this$duration == null ? other$duration != null : !this$duration.equals(other$duration)) {
            return false;
        }
        Object this$metricKey = this.getMetricKey();
        Object other$metricKey = other.getMetricKey();
        if (this$metricKey == null ? other$metricKey != null : !this$metricKey.equals(other$metricKey)) {
            return false;
        }
        // Double.equals compares bit patterns, so 0.0 and -0.0 differ here although they are == as
        // doubles, and NaN matches NaN.
        Object this$metricValue = this.getMetricValue();
        Object other$metricValue = other.getMetricValue();
        if (this$metricValue == null ? other$metricValue != null : !this$metricValue.equals(other$metricValue)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true for this class and any subclass. A subclass adding fields should override it so
     * it never equals a plain CallChainMetricData.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof CallChainMetricData;
    }

    /**
     * Combines the same fields equals compares, so equal objects always share a hash. Reordering
     * the steps changes the numbers but not that consistency.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $ciId = this.getCiId();
        // Each step multiplies by 59 and adds the field's hash, or 43 for null. With every field
        // null: 1*59+43 = 102, then 102*59+43 = 6061, and so on. int overflow wraps silently and
        // does no harm here.
        result = result * 59 + ($ciId == null ? 43 : $ciId.hashCode());
        Object $targetName = this.getTargetName();
        result = result * 59 + ($targetName == null ? 43 : $targetName.hashCode());
        Object $previousCiId = this.getPreviousCiId();
        result = result * 59 + ($previousCiId == null ? 43 : $previousCiId.hashCode());
        Object $previousTargetName = this.getPreviousTargetName();
        result = result * 59 + ($previousTargetName == null ? 43 : $previousTargetName.hashCode());
        Object $nextCiId = this.getNextCiId();
        result = result * 59 + ($nextCiId == null ? 43 : $nextCiId.hashCode());
        Object $nextTargetName = this.getNextTargetName();
        result = result * 59 + ($nextTargetName == null ? 43 : $nextTargetName.hashCode());
        Object $rootCiId = this.getRootCiId();
        result = result * 59 + ($rootCiId == null ? 43 : $rootCiId.hashCode());
        Object $rootTargetName = this.getRootTargetName();
        result = result * 59 + ($rootTargetName == null ? 43 : $rootTargetName.hashCode());
        Object $rootGroupId = this.getRootGroupId();
        result = result * 59 + ($rootGroupId == null ? 43 : $rootGroupId.hashCode());
        Object $rootGroupName = this.getRootGroupName();
        result = result * 59 + ($rootGroupName == null ? 43 : $rootGroupName.hashCode());
        Object $targetModel = this.getTargetModel();
        result = result * 59 + ($targetModel == null ? 43 : $targetModel.hashCode());
        Object $traceId = this.getTraceId();
        result = result * 59 + ($traceId == null ? 43 : $traceId.hashCode());
        Object $spanId = this.getSpanId();
        result = result * 59 + ($spanId == null ? 43 : $spanId.hashCode());
        Object $parentSpanId = this.getParentSpanId();
        result = result * 59 + ($parentSpanId == null ? 43 : $parentSpanId.hashCode());
        Object $metricTags = this.getMetricTags();
        result = result * 59 + ($metricTags == null ? 43 : $metricTags.hashCode());
        Object $startTime = this.getStartTime();
        // Long.hashCode XORs the high and low 32 bits, so startTime 1 and 4294967296 contribute
        // the same value; equals still tells them apart.
        result = result * 59 + ($startTime == null ? 43 : $startTime.hashCode());
        Object $endTime = this.getEndTime();
        result = result * 59 + ($endTime == null ? 43 : $endTime.hashCode());
        Object $metricTime = this.getMetricTime();
        result = result * 59 + ($metricTime == null ? 43 : $metricTime.hashCode());
        Object $traceStartTime = this.getTraceStartTime();
        result = result * 59 + ($traceStartTime == null ? 43 : $traceStartTime.hashCode());
        Object $traceDuration = this.getTraceDuration();
        result = result * 59 + ($traceDuration == null ? 43 : $traceDuration.hashCode());
        Object $duration = this.getDuration();
        result = result * 59 + ($duration == null ? 43 : $duration.hashCode());
        Object $metricKey = this.getMetricKey();
        result = result * 59 + ($metricKey == null ? 43 : $metricKey.hashCode());
        Object $metricValue = this.getMetricValue();
        result = result * 59 + ($metricValue == null ? 43 : $metricValue.hashCode());
        return result;
    }

    /**
     * Prints every field, including the full metricTags string, so the output grows with the tag
     * payload.
     */
    public String toString() {
        return "CallChainMetricData(ciId=" + this.getCiId() + ", targetName=" + this.getTargetName() + ", previousCiId=" + this.getPreviousCiId() + ", previousTargetName=" + this.getPreviousTargetName() + ", nextCiId=" + this.getNextCiId() + ", nextTargetName=" + this.getNextTargetName() + ", rootCiId=" + this.getRootCiId() + ", rootTargetName=" + this.getRootTargetName() + ", rootGroupId=" + this.getRootGroupId() + ", rootGroupName=" + this.getRootGroupName() + ", targetModel=" + this.getTargetModel() + ", traceId=" + this.getTraceId() + ", spanId=" + this.getSpanId() + ", parentSpanId=" + this.getParentSpanId() + ", metricTags=" + this.getMetricTags() + ", startTime=" + this.getStartTime() + ", endTime=" + this.getEndTime() + ", metricTime=" + this.getMetricTime() + ", traceStartTime=" + this.getTraceStartTime() + ", traceDuration=" + this.getTraceDuration() + ", duration=" + this.getDuration() + ", metricKey=" + this.getMetricKey() + ", metricValue=" + this.getMetricValue() + ")";
    }
}
