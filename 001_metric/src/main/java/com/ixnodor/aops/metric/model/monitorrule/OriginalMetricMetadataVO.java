/*
 * Holds one metric reading: its time, the target model and name, the metric key and name, the
 * value, when the row was inserted, and a rate. Apart from accessors, the code defines value
 * equality over all eight fields, a matching hash and a text form. equals and hashCode treat the
 * primitive metricValue differently from the nullable fields, and they agree with each other, so
 * instances can be used in hash-based collections as long as their fields are not changed
 * afterwards.
 */
package com.ixnodor.aops.metric.model.monitorrule;

import java.util.Date;

public class OriginalMetricMetadataVO {
    private Integer metricTime;
    private String targetModel;
    private String targetName;
    private String metricKey;
    private String metricName;
    /**
     * A primitive double, so it is never null and starts at 0.0. By contrast, rate is a Double and
     * stays null until it is set.
     */
    private double metricValue;
    private Date cwInsertTime;
    private Double rate;

    /**
     * After construction every field is null except metricValue, which is 0.0.
     */
    public OriginalMetricMetadataVO() {
    }

    public Integer getMetricTime() {
        return this.metricTime;
    }

    public String getTargetModel() {
        return this.targetModel;
    }

    public String getTargetName() {
        return this.targetName;
    }

    public String getMetricKey() {
        return this.metricKey;
    }

    public String getMetricName() {
        return this.metricName;
    }

    /**
     * Returns a primitive, so an unset value reads as 0.0 and cannot be told apart from a real
     * zero reading.
     */
    public double getMetricValue() {
        return this.metricValue;
    }

    public Date getCwInsertTime() {
        return this.cwInsertTime;
    }

    public Double getRate() {
        return this.rate;
    }

    public void setMetricTime(final Integer metricTime) {
        this.metricTime = metricTime;
    }

    public void setTargetModel(final String targetModel) {
        this.targetModel = targetModel;
    }

    public void setTargetName(final String targetName) {
        this.targetName = targetName;
    }

    public void setMetricKey(final String metricKey) {
        this.metricKey = metricKey;
    }

    public void setMetricName(final String metricName) {
        this.metricName = metricName;
    }

    public void setMetricValue(final double metricValue) {
        this.metricValue = metricValue;
    }

    public void setCwInsertTime(final Date cwInsertTime) {
        this.cwInsertTime = cwInsertTime;
    }

    public void setRate(final Double rate) {
        this.rate = rate;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof OriginalMetricMetadataVO)) return false;
        final OriginalMetricMetadataVO other = (OriginalMetricMetadataVO) o;
        // Lets the other side refuse equality through its canEqual, which keeps equals symmetric
        // when a subclass narrows it.
        if (!other.canEqual((Object) this)) return false;
        final Object this$metricTime = this.getMetricTime();
        final Object other$metricTime = other.getMetricTime();
        if (this$metricTime == null ? other$metricTime != null : !this$metricTime.equals(other$metricTime))
            return false;
        final Object this$targetModel = this.getTargetModel();
        final Object other$targetModel = other.getTargetModel();
        if (this$targetModel == null ? other$targetModel != null : !this$targetModel.equals(other$targetModel))
            return false;
        final Object this$targetName = this.getTargetName();
        final Object other$targetName = other.getTargetName();
        if (this$targetName == null ? other$targetName != null : !this$targetName.equals(other$targetName))
            return false;
        final Object this$metricKey = this.getMetricKey();
        final Object other$metricKey = other.getMetricKey();
        if (this$metricKey == null ? other$metricKey != null : !this$metricKey.equals(other$metricKey))
            return false;
        final Object this$metricName = this.getMetricName();
        final Object other$metricName = other.getMetricName();
        if (this$metricName == null ? other$metricName != null : !this$metricName.equals(other$metricName))
            return false;
        // Double.compare is used instead of ==. So two NaN values count as equal, while 0.0 and
        // -0.0 count as different. This matches the bit-based hash below.
        if (Double.compare(this.getMetricValue(), other.getMetricValue()) != 0) return false;
        final Object this$cwInsertTime = this.getCwInsertTime();
        final Object other$cwInsertTime = other.getCwInsertTime();
        // Date.equals compares the millisecond timestamps. Two Date objects for the same instant
        // are therefore equal, even if they are different objects.
        if (this$cwInsertTime == null ? other$cwInsertTime != null : !this$cwInsertTime.equals(other$cwInsertTime))
            return false;
        final Object this$rate = this.getRate();
        final Object other$rate = other.getRate();
        // Double.equals compares bit patterns the way Double.compare does, so rate follows the
        // same NaN and signed-zero rules as metricValue.
        if (this$rate == null ? other$rate != null : !this$rate.equals(other$rate)) return false;
        return true;
    }

    /**
     * Declared protected and not overridden from any parent here. A subclass can override it to
     * stop its instances from equalling plain instances of this class.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof OriginalMetricMetadataVO;
    }

    @Override
    public int hashCode() {
        // Each field shifts the running result by the factor 59 and adds its own hash, with 43
        // standing for null. The int arithmetic may overflow and wrap, which Java allows.
        final int PRIME = 59;
        int result = 1;
        final Object $metricTime = this.getMetricTime();
        result = result * PRIME + ($metricTime == null ? 43 : $metricTime.hashCode());
        final Object $targetModel = this.getTargetModel();
        result = result * PRIME + ($targetModel == null ? 43 : $targetModel.hashCode());
        final Object $targetName = this.getTargetName();
        result = result * PRIME + ($targetName == null ? 43 : $targetName.hashCode());
        final Object $metricKey = this.getMetricKey();
        result = result * PRIME + ($metricKey == null ? 43 : $metricKey.hashCode());
        final Object $metricName = this.getMetricName();
        result = result * PRIME + ($metricName == null ? 43 : $metricName.hashCode());
        // Hashes the raw bits of the double, so NaN and signed zeros follow the same rules as
        // Double.compare in equals. For metricValue 1.0 the bits are 0x3FF0000000000000, so the
        // high half 0x3FF00000 XOR the low half 0 adds 1072693248 before it is combined.
        final long $metricValue = Double.doubleToLongBits(this.getMetricValue());
        result = result * PRIME + (int) ($metricValue >>> 32 ^ $metricValue);
        final Object $cwInsertTime = this.getCwInsertTime();
        result = result * PRIME + ($cwInsertTime == null ? 43 : $cwInsertTime.hashCode());
        final Object $rate = this.getRate();
        result = result * PRIME + ($rate == null ? 43 : $rate.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // cwInsertTime is printed through Date.toString, which renders it in the JVM's default
        // time zone.
        return "OriginalMetricMetadataVO(metricTime=" + this.getMetricTime() + ", targetModel=" + this.getTargetModel() + ", targetName=" + this.getTargetName() + ", metricKey=" + this.getMetricKey() + ", metricName=" + this.getMetricName() + ", metricValue=" + this.getMetricValue() + ", cwInsertTime=" + this.getCwInsertTime() + ", rate=" + this.getRate() + ")";
    }
}
