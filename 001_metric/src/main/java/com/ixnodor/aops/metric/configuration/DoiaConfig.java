/*
 * Holds the doia.* settings, each with a default after the colon, so the bean starts even when
 * none are configured. @RefreshScope makes Spring Cloud rebuild the bean on a context refresh, and
 * the rebuilt bean reads the current property values. Getters and setters expose each field.
 * equals, hashCode and toString treat the object as a value over all sixteen fields. Baseline and
 * valve settings use separate keys and change independently, and the forecast unit/number pair is
 * read apart from the baseline forecast period string.
 */
package com.ixnodor.aops.metric.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

@RefreshScope
@Configuration
public class DoiaConfig {

    /**
     * Kept as a String even though the default, 1, is numeric; no parsing or check happens here.
     */
    @Value("${doia.sceneId:1}")
    private String sceneId;

    @Value("${doia.origin:metric}")
    private String origin;

    /**
     * Training length for the baseline; 7 unless doia.trainingDays.baseline is set. A value that
     * is not an integer fails bean creation.
     */
    @Value("${doia.trainingDays.baseline:7}")
    private long baselineTrainingDays;

    /**
     * Stored raw, for example 2d; this class does not split it into unit and number, and it is not
     * tied to doiaForecastTimeUnit or doiaForecastTimeNumber.
     */
    @Value("${doia.ForecastPeriod.baseline:2d}")
    private String baselineForecastPeriod;

    /**
     * Free text, both by default; the accepted values are not checked here.
     */
    @Value("${doia.runMode.baseline:both}")
    private String baselineRunMode;

    /**
     * Set on its own key and not derived from baselineTrainingDays; both default to 7.
     */
    @Value("${doia.trainingDays.valve:7}")
    private long valveTrainingDays;

    /**
     * Reads doia.coefficient.baseline (default 6); valueCoefficient below reads doia.coefficient.valve
     * (default 3), so each is set on its own.
     */
    @Value("${doia.coefficient.baseline:6}")
    private double baseLineCoefficient;

    /**
     * A decimal such as 2.5 binds; text that is not a number fails bean creation.
     */
    @Value("${doia.coefficient.valve:3}")
    private double valueCoefficient;

    /**
     * Aggregation function name passed on as text, AVG by default, with no check of allowed
     * values.
     */
    @Value("${doia.timeAgg.aggFunc:AVG}")
    private String doiaTimeAggAggFunc;

    @Value("${doia.forecast.unit:DAY}")
    private String doiaForecastTimeUnit;

    /**
     * Boxed Integer, so a setter may store null; equals and hashCode handle null for these fields.
     */
    @Value("${doia.forecast.number:2}")
    private Integer doiaForecastTimeNumber;

    /**
     * The key repeats the doia segment, so it must be written as doia.doia.cycle.unit (and .number
     * below) to take effect.
     */
    @Value("${doia.doia.cycle.unit:DAY}")
    private String doiaCycleUnit;

    @Value("${doia.doia.cycle.number:1}")
    private Integer doiaCycleNumber;

    @Value("${doia.time.frame.unit:DAY}")
    private String doiaTimeFrameUnit;

    /**
     * Together with doiaTimeFrameUnit this gives 14 DAY by default.
     */
    @Value("${doia.time.frame.number:14}")
    private Integer doiaTimeFrameNumber;

    /**
     * Long so the default of 3600000 and larger values fit without overflow.
     */
    @Value("${doia.syncAlgorithm.OffSetTime:3600000}")
    private long doiaSyncAlgorithmOffSetTime;

    public String getSceneId() {
        return sceneId;
    }

    public String getOrigin() {
        return origin;
    }

    public long getBaselineTrainingDays() {
        return baselineTrainingDays;
    }

    public String getBaselineForecastPeriod() {
        return baselineForecastPeriod;
    }

    public String getBaselineRunMode() {
        return baselineRunMode;
    }

    public long getValveTrainingDays() {
        return valveTrainingDays;
    }

    public double getBaseLineCoefficient() {
        return baseLineCoefficient;
    }

    public double getValueCoefficient() {
        return valueCoefficient;
    }

    public String getDoiaTimeAggAggFunc() {
        return doiaTimeAggAggFunc;
    }

    public String getDoiaForecastTimeUnit() {
        return doiaForecastTimeUnit;
    }

    public Integer getDoiaForecastTimeNumber() {
        return doiaForecastTimeNumber;
    }

    public String getDoiaCycleUnit() {
        return doiaCycleUnit;
    }

    public Integer getDoiaCycleNumber() {
        return doiaCycleNumber;
    }

    public String getDoiaTimeFrameUnit() {
        return doiaTimeFrameUnit;
    }

    public Integer getDoiaTimeFrameNumber() {
        return doiaTimeFrameNumber;
    }

    /**
     * Returns the same field as getDoiaSyncAlgorithmOffSetTime; only one setter exists, so the two
     * getters always agree.
     */
    public long getSyncAlgorithmOffSetTime() {
        return doiaSyncAlgorithmOffSetTime;
    }

    public long getDoiaSyncAlgorithmOffSetTime() {
        return doiaSyncAlgorithmOffSetTime;
    }

    /**
     * A value set through a setter lasts only until the scope is refreshed, when the bean is
     * rebuilt from properties.
     */
    public void setSceneId(final String sceneId) {
        this.sceneId = sceneId;
    }

    public void setOrigin(final String origin) {
        this.origin = origin;
    }

    public void setBaselineTrainingDays(final long baselineTrainingDays) {
        this.baselineTrainingDays = baselineTrainingDays;
    }

    public void setBaselineForecastPeriod(final String baselineForecastPeriod) {
        this.baselineForecastPeriod = baselineForecastPeriod;
    }

    public void setBaselineRunMode(final String baselineRunMode) {
        this.baselineRunMode = baselineRunMode;
    }

    public void setValveTrainingDays(final long valveTrainingDays) {
        this.valveTrainingDays = valveTrainingDays;
    }

    public void setBaseLineCoefficient(final double baseLineCoefficient) {
        this.baseLineCoefficient = baseLineCoefficient;
    }

    public void setValueCoefficient(final double valueCoefficient) {
        this.valueCoefficient = valueCoefficient;
    }

    public void setDoiaTimeAggAggFunc(final String doiaTimeAggAggFunc) {
        this.doiaTimeAggAggFunc = doiaTimeAggAggFunc;
    }

    public void setDoiaForecastTimeUnit(final String doiaForecastTimeUnit) {
        this.doiaForecastTimeUnit = doiaForecastTimeUnit;
    }

    public void setDoiaForecastTimeNumber(final Integer doiaForecastTimeNumber) {
        this.doiaForecastTimeNumber = doiaForecastTimeNumber;
    }

    public void setDoiaCycleUnit(final String doiaCycleUnit) {
        this.doiaCycleUnit = doiaCycleUnit;
    }

    public void setDoiaCycleNumber(final Integer doiaCycleNumber) {
        this.doiaCycleNumber = doiaCycleNumber;
    }

    public void setDoiaTimeFrameUnit(final String doiaTimeFrameUnit) {
        this.doiaTimeFrameUnit = doiaTimeFrameUnit;
    }

    public void setDoiaTimeFrameNumber(final Integer doiaTimeFrameNumber) {
        this.doiaTimeFrameNumber = doiaTimeFrameNumber;
    }

    public void setDoiaSyncAlgorithmOffSetTime(final long doiaSyncAlgorithmOffSetTime) {
        this.doiaSyncAlgorithmOffSetTime = doiaSyncAlgorithmOffSetTime;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DoiaConfig)) return false;
        final DoiaConfig other = (DoiaConfig) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$sceneId = this.getSceneId();
        final Object other$sceneId = other.getSceneId();
        // Null-safe: two nulls are equal, and null against a value is not.
        if (this$sceneId == null ? other$sceneId != null : !this$sceneId.equals(other$sceneId)) return false;
        final Object this$origin = this.getOrigin();
        final Object other$origin = other.getOrigin();
        if (this$origin == null ? other$origin != null : !this$origin.equals(other$origin)) return false;
        if (this.getBaselineTrainingDays() != other.getBaselineTrainingDays()) return false;
        final Object this$baselineForecastPeriod = this.getBaselineForecastPeriod();
        final Object other$baselineForecastPeriod = other.getBaselineForecastPeriod();
        if (this$baselineForecastPeriod == null ? other$baselineForecastPeriod != null : !this$baselineForecastPeriod.equals(other$baselineForecastPeriod))
            return false;
        final Object this$baselineRunMode = this.getBaselineRunMode();
        final Object other$baselineRunMode = other.getBaselineRunMode();
        if (this$baselineRunMode == null ? other$baselineRunMode != null : !this$baselineRunMode.equals(other$baselineRunMode))
            return false;
        if (this.getValveTrainingDays() != other.getValveTrainingDays()) return false;
        // Double.compare is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0, which
        // matches the doubleToLongBits hashing below.
        if (Double.compare(this.getBaseLineCoefficient(), other.getBaseLineCoefficient()) != 0) return false;
        if (Double.compare(this.getValueCoefficient(), other.getValueCoefficient()) != 0) return false;
        final Object this$doiaTimeAggAggFunc = this.getDoiaTimeAggAggFunc();
        final Object other$doiaTimeAggAggFunc = other.getDoiaTimeAggAggFunc();
        if (this$doiaTimeAggAggFunc == null ? other$doiaTimeAggAggFunc != null : !this$doiaTimeAggAggFunc.equals(other$doiaTimeAggAggFunc))
            return false;
        final Object this$doiaForecastTimeUnit = this.getDoiaForecastTimeUnit();
        final Object other$doiaForecastTimeUnit = other.getDoiaForecastTimeUnit();
        if (this$doiaForecastTimeUnit == null ? other$doiaForecastTimeUnit != null : !this$doiaForecastTimeUnit.equals(other$doiaForecastTimeUnit))
            return false;
        final Object this$doiaForecastTimeNumber = this.getDoiaForecastTimeNumber();
        final Object other$doiaForecastTimeNumber = other.getDoiaForecastTimeNumber();
        if (this$doiaForecastTimeNumber == null ? other$doiaForecastTimeNumber != null : !this$doiaForecastTimeNumber.equals(other$doiaForecastTimeNumber))
            return false;
        final Object this$doiaCycleUnit = this.getDoiaCycleUnit();
        final Object other$doiaCycleUnit = other.getDoiaCycleUnit();
        if (this$doiaCycleUnit == null ? other$doiaCycleUnit != null : !this$doiaCycleUnit.equals(other$doiaCycleUnit))
            return false;
        final Object this$doiaCycleNumber = this.getDoiaCycleNumber();
        final Object other$doiaCycleNumber = other.getDoiaCycleNumber();
        if (this$doiaCycleNumber == null ? other$doiaCycleNumber != null : !this$doiaCycleNumber.equals(other$doiaCycleNumber))
            return false;
        final Object this$doiaTimeFrameUnit = this.getDoiaTimeFrameUnit();
        final Object other$doiaTimeFrameUnit = other.getDoiaTimeFrameUnit();
        if (this$doiaTimeFrameUnit == null ? other$doiaTimeFrameUnit != null : !this$doiaTimeFrameUnit.equals(other$doiaTimeFrameUnit))
            return false;
        final Object this$doiaTimeFrameNumber = this.getDoiaTimeFrameNumber();
        final Object other$doiaTimeFrameNumber = other.getDoiaTimeFrameNumber();
        if (this$doiaTimeFrameNumber == null ? other$doiaTimeFrameNumber != null : !this$doiaTimeFrameNumber.equals(other$doiaTimeFrameNumber))
            return false;
        if (this.getDoiaSyncAlgorithmOffSetTime() != other.getDoiaSyncAlgorithmOffSetTime()) return false;
        return true;
    }

    /**
     * A subclass that adds fields overrides this to test its own type, which keeps equals
     * symmetric across the hierarchy.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof DoiaConfig;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $sceneId = this.getSceneId();
        result = result * PRIME + ($sceneId == null ? 43 : $sceneId.hashCode());
        final Object $origin = this.getOrigin();
        result = result * PRIME + ($origin == null ? 43 : $origin.hashCode());
        final long $baselineTrainingDays = this.getBaselineTrainingDays();
        result = result * PRIME + (int) ($baselineTrainingDays >>> 32 ^ $baselineTrainingDays);
        final Object $baselineForecastPeriod = this.getBaselineForecastPeriod();
        result = result * PRIME + ($baselineForecastPeriod == null ? 43 : $baselineForecastPeriod.hashCode());
        final Object $baselineRunMode = this.getBaselineRunMode();
        result = result * PRIME + ($baselineRunMode == null ? 43 : $baselineRunMode.hashCode());
        final long $valveTrainingDays = this.getValveTrainingDays();
        result = result * PRIME + (int) ($valveTrainingDays >>> 32 ^ $valveTrainingDays);
        // Doubles are hashed through doubleToLongBits and then folded like the longs.
        final long $baseLineCoefficient = Double.doubleToLongBits(this.getBaseLineCoefficient());
        result = result * PRIME + (int) ($baseLineCoefficient >>> 32 ^ $baseLineCoefficient);
        final long $valueCoefficient = Double.doubleToLongBits(this.getValueCoefficient());
        result = result * PRIME + (int) ($valueCoefficient >>> 32 ^ $valueCoefficient);
        final Object $doiaTimeAggAggFunc = this.getDoiaTimeAggAggFunc();
        result = result * PRIME + ($doiaTimeAggAggFunc == null ? 43 : $doiaTimeAggAggFunc.hashCode());
        final Object $doiaForecastTimeUnit = this.getDoiaForecastTimeUnit();
        result = result * PRIME + ($doiaForecastTimeUnit == null ? 43 : $doiaForecastTimeUnit.hashCode());
        final Object $doiaForecastTimeNumber = this.getDoiaForecastTimeNumber();
        result = result * PRIME + ($doiaForecastTimeNumber == null ? 43 : $doiaForecastTimeNumber.hashCode());
        final Object $doiaCycleUnit = this.getDoiaCycleUnit();
        result = result * PRIME + ($doiaCycleUnit == null ? 43 : $doiaCycleUnit.hashCode());
        final Object $doiaCycleNumber = this.getDoiaCycleNumber();
        result = result * PRIME + ($doiaCycleNumber == null ? 43 : $doiaCycleNumber.hashCode());
        final Object $doiaTimeFrameUnit = this.getDoiaTimeFrameUnit();
        result = result * PRIME + ($doiaTimeFrameUnit == null ? 43 : $doiaTimeFrameUnit.hashCode());
        final Object $doiaTimeFrameNumber = this.getDoiaTimeFrameNumber();
        result = result * PRIME + ($doiaTimeFrameNumber == null ? 43 : $doiaTimeFrameNumber.hashCode());
        final long $doiaSyncAlgorithmOffSetTime = this.getDoiaSyncAlgorithmOffSetTime();
        result = result * PRIME + (int) ($doiaSyncAlgorithmOffSetTime >>> 32 ^ $doiaSyncAlgorithmOffSetTime);
        return result;
    }

    @Override
    public String toString() {
        return "DoiaConfig(sceneId=" + this.getSceneId() + ", origin=" + this.getOrigin() + ", baselineTrainingDays=" + this.getBaselineTrainingDays() + ", baselineForecastPeriod=" + this.getBaselineForecastPeriod() + ", baselineRunMode=" + this.getBaselineRunMode() + ", valveTrainingDays=" + this.getValveTrainingDays() + ", baseLineCoefficient=" + this.getBaseLineCoefficient() + ", valueCoefficient=" + this.getValueCoefficient() + ", doiaTimeAggAggFunc=" + this.getDoiaTimeAggAggFunc() + ", doiaForecastTimeUnit=" + this.getDoiaForecastTimeUnit() + ", doiaForecastTimeNumber=" + this.getDoiaForecastTimeNumber() + ", doiaCycleUnit=" + this.getDoiaCycleUnit() + ", doiaCycleNumber=" + this.getDoiaCycleNumber() + ", doiaTimeFrameUnit=" + this.getDoiaTimeFrameUnit() + ", doiaTimeFrameNumber=" + this.getDoiaTimeFrameNumber() + ", doiaSyncAlgorithmOffSetTime=" + this.getDoiaSyncAlgorithmOffSetTime() + ")";
    }
}
