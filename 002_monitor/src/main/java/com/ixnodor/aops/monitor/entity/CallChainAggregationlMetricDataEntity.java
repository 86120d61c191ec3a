/*
 * Carries one metric sample: a key, a Double value and a Long time, tagged with three string
 * identifiers for a chain, its head node and a node. It is a mutable serializable holder with no
 * logic beyond its accessors. Equality, hashing and text output cover all six fields, so two
 * samples are equal only when every identifier, key, value and time match.
 */
package com.ixnodor.aops.monitor.entity;

import java.io.Serializable;

/**
 * All six fields are String or boxed types, start as null and are stored unchecked by the setters.
 */
public class CallChainAggregationlMetricDataEntity implements Serializable {

    private String callChainId;
    private String headNodeId;
    private String nodeId;
    private String metricKey;
    /**
     * Boxed Double, so equals uses Double.equals: NaN equals NaN, while 0.0 and -0.0 are not
     * equal.
     */
    private Double metricValue;
    private Long metricTime;


    public String getCallChainId() {
        return callChainId;
    }

    public String getHeadNodeId() {
        return headNodeId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getMetricKey() {
        return metricKey;
    }

    public Double getMetricValue() {
        return metricValue;
    }

    public Long getMetricTime() {
        return metricTime;
    }

    public void setCallChainId(final String callChainId) {
        this.callChainId = callChainId;
    }

    public void setHeadNodeId(final String headNodeId) {
        this.headNodeId = headNodeId;
    }

    public void setNodeId(final String nodeId) {
        this.nodeId = nodeId;
    }

    public void setMetricKey(final String metricKey) {
        this.metricKey = metricKey;
    }

    public void setMetricValue(final Double metricValue) {
        this.metricValue = metricValue;
    }

    public void setMetricTime(final Long metricTime) {
        this.metricTime = metricTime;
    }

    /**
     * Null-tolerant comparison field by field: two nulls match, and null against non-null does
     * not. canEqual is asked of the other object so that a subclass overriding it keeps equality
     * symmetric.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CallChainAggregationlMetricDataEntity)) {
            return false;
        }
        final CallChainAggregationlMetricDataEntity other = (CallChainAggregationlMetricDataEntity) o;
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$callChainId = this.getCallChainId();
        final Object other$callChainId = other.getCallChainId();
        if (this$callChainId == null ? other$callChainId != null : !this$callChainId.equals(other$callChainId)) {
            return false;
        }
        final Object this$headNodeId = this.getHeadNodeId();
        final Object other$headNodeId = other.getHeadNodeId();
        if (this$headNodeId == null ? other$headNodeId != null : !this$headNodeId.equals(other$headNodeId)) {
            return false;
        }
        final Object this$nodeId = this.getNodeId();
        final Object other$nodeId = other.getNodeId();
        if (this$nodeId == null ? other$nodeId != null : !this$nodeId.equals(other$nodeId)) {
            return false;
        }
        final Object this$metricKey = this.getMetricKey();
        final Object other$metricKey = other.getMetricKey();
        if (this$metricKey == null ? other$metricKey != null : !this$metricKey.equals(other$metricKey)) {
            return false;
        }
        final Object this$metricValue = this.getMetricValue();
        final Object other$metricValue = other.getMetricValue();
        if (this$metricValue == null ? other$metricValue != null : !this$metricValue.equals(other$metricValue)) {
            return false;
        }
        final Object this$metricTime = this.getMetricTime();
        final Object other$metricTime = other.getMetricTime();
        if (this$metricTime == null ? other$metricTime != null : !this$metricTime.equals(other$metricTime)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof CallChainAggregationlMetricDataEntity;
    }

    /**
     * Uses the same six fields as equals, in the same order, as result * 59 plus each field's
     * hash, with 43 standing in for null. With every field null the running value goes 1, 102,
     * 6061 and so on, wrapping on int overflow.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $callChainId = this.getCallChainId();
        result = result * PRIME + ($callChainId == null ? 43 : $callChainId.hashCode());
        final Object $headNodeId = this.getHeadNodeId();
        result = result * PRIME + ($headNodeId == null ? 43 : $headNodeId.hashCode());
        final Object $nodeId = this.getNodeId();
        result = result * PRIME + ($nodeId == null ? 43 : $nodeId.hashCode());
        final Object $metricKey = this.getMetricKey();
        result = result * PRIME + ($metricKey == null ? 43 : $metricKey.hashCode());
        final Object $metricValue = this.getMetricValue();
        result = result * PRIME + ($metricValue == null ? 43 : $metricValue.hashCode());
        final Object $metricTime = this.getMetricTime();
        result = result * PRIME + ($metricTime == null ? 43 : $metricTime.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Builds the text through the getters, printing null for any unset field.
        return "CallChainAggregationlMetricDataEntity(callChainId=" + this.getCallChainId() + ", headNodeId=" + this.getHeadNodeId() + ", nodeId=" + this
                .getNodeId() + ", metricKey=" + this.getMetricKey() + ", metricValue=" + this.getMetricValue() + ", metricTime=" + this.getMetricTime() + ")";
    }

}
