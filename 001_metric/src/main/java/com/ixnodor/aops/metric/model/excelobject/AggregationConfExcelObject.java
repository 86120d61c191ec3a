/*
 * Carries one aggregation setting for spreadsheet export through EasyPOI annotations. It holds a
 * nested list of source metrics written as a collection, an interval, a formula, and two lateness
 * values with a unit. Only fields that carry an Excel annotation get a column, so allowedLateness
 * never appears in the sheet. Equality, hashing and the text form all cover the same six fields in
 * one fixed order. The setters store values as given, with no checks.
 */
package com.ixnodor.aops.metric.model.excelobject;

import cn.afterturn.easypoi.excel.annotation.Excel;
import cn.afterturn.easypoi.excel.annotation.ExcelCollection;
import cn.afterturn.easypoi.excel.annotation.ExcelTarget;

import java.io.Serializable;
import java.util.List;

/**
 * @describe 预计算配置导出类
 */
@ExcelTarget("aggregationConfExcelObject")
public class AggregationConfExcelObject implements Serializable {

    /**
     * EasyPOI expands a collection field into one row per element, with the element's annotated
     * fields as columns under this header; a null or empty list yields no sub-rows of its own.
     */
    @ExcelCollection(name = "复合指标")
    private List<MetricInfoExcel> metrics;
    /**
     * Primitive long, so an unset interval reads as 0 rather than null, unlike the boxed lateness
     * fields below.
     */
    @Excel(name = "聚合粒度")
    private long interval;
    @Excel(name = "计算公式")
    private String computeFormula;
    /**
     * It has no Excel annotation, so the value travels only through Java code and JSON
     * serialization and is never written to a sheet column.
     */
    private Long allowedLateness;
    /**
     * Boxed Long, so it may be null; equals and hashCode below treat null as its own distinct
     * value.
     */
    @Excel(name = "延迟秒数")
    private Long allowedLatenessSecond;
    @Excel(name = "延迟单位")
    private String timeUnit;


    public List<MetricInfoExcel> getMetrics() {
        return this.metrics;
    }

    public long getInterval() {
        return this.interval;
    }

    public String getComputeFormula() {
        return this.computeFormula;
    }

    public Long getAllowedLateness() {
        return this.allowedLateness;
    }

    public Long getAllowedLatenessSecond() {
        return this.allowedLatenessSecond;
    }

    public String getTimeUnit() {
        return this.timeUnit;
    }

    public void setMetrics(final List<MetricInfoExcel> metrics) {
        this.metrics = metrics;
    }

    public void setInterval(final long interval) {
        this.interval = interval;
    }

    public void setComputeFormula(final String computeFormula) {
        this.computeFormula = computeFormula;
    }

    public void setAllowedLateness(final Long allowedLateness) {
        this.allowedLateness = allowedLateness;
    }

    public void setAllowedLatenessSecond(final Long allowedLatenessSecond) {
        this.allowedLatenessSecond = allowedLatenessSecond;
    }

    public void setTimeUnit(final String timeUnit) {
        this.timeUnit = timeUnit;
    }

    @Override
    public boolean equals(final Object o) {
        if(o == this) {
            return true;
        }
        if(!(o instanceof AggregationConfExcelObject)) {
            return false;
        }
        final AggregationConfExcelObject other = (AggregationConfExcelObject) o;
        // This is the reverse canEqual check: a subclass that overrides canEqual to reject this
        // type makes both a.equals(b) and b.equals(a) false, which keeps equality symmetric.
        if(!other.canEqual((Object) this)) {
            return false;
        }
        final Object this$metrics = this.getMetrics();
        final Object other$metrics = other.getMetrics();
        // This is a null-safe comparison: two null lists count as equal, and a null list never
        // equals a non-null one, even an empty one.
        if(this$metrics == null ? other$metrics != null : !this$metrics.equals(other$metrics)) {
            return false;
        }
        // The primitive is compared with != because a long has no null case and no equals method.
        if(this.getInterval() != other.getInterval()) {
            return false;
        }
        final Object this$computeFormula = this.getComputeFormula();
        final Object other$computeFormula = other.getComputeFormula();
        if(this$computeFormula == null ? other$computeFormula != null : !this$computeFormula.equals(other$computeFormula)) {
            return false;
        }
        final Object this$allowedLateness = this.getAllowedLateness();
        final Object other$allowedLateness = other.getAllowedLateness();
        if(this$allowedLateness == null ? other$allowedLateness != null : !this$allowedLateness.equals(other$allowedLateness)) {
            return false;
        }
        final Object this$allowedLatenessSecond = this.getAllowedLatenessSecond();
        final Object other$allowedLatenessSecond = other.getAllowedLatenessSecond();
        if(this$allowedLatenessSecond == null ? other$allowedLatenessSecond != null : !this$allowedLatenessSecond.equals(other$allowedLatenessSecond)) {
            return false;
        }
        final Object this$timeUnit = this.getTimeUnit();
        final Object other$timeUnit = other.getTimeUnit();
        if(this$timeUnit == null ? other$timeUnit != null : !this$timeUnit.equals(other$timeUnit)) {
            return false;
        }
        return true;
    }

    /**
     * Subclasses override this to refuse equality with plain instances of this class; equals calls
     * it on the other object.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof AggregationConfExcelObject;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $metrics = this.getMetrics();
        result = result * PRIME + ($metrics == null ? 43 : $metrics.hashCode());
        final long $interval = this.getInterval();
        // XOR folds the high 32 bits into the low 32 before the cast, so both halves affect the
        // hash. For example, interval 60 has zero high bits and contributes exactly 60.
        result = result * PRIME + (int) ($interval >>> 32 ^ $interval);
        final Object $computeFormula = this.getComputeFormula();
        result = result * PRIME + ($computeFormula == null ? 43 : $computeFormula.hashCode());
        final Object $allowedLateness = this.getAllowedLateness();
        result = result * PRIME + ($allowedLateness == null ? 43 : $allowedLateness.hashCode());
        final Object $allowedLatenessSecond = this.getAllowedLatenessSecond();
        result = result * PRIME + ($allowedLatenessSecond == null ? 43 : $allowedLatenessSecond.hashCode());
        final Object $timeUnit = this.getTimeUnit();
        result = result * PRIME + ($timeUnit == null ? 43 : $timeUnit.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The nested list prints through its own toString, so each MetricInfoExcel element appears
        // inline in this text.
        return "AggregationConfExcelObject(metrics=" + this.getMetrics() + ", interval=" + this.getInterval() + ", computeFormula=" + this.getComputeFormula() + ", allowedLateness=" + this.getAllowedLateness() + ", allowedLatenessSecond=" + this.getAllowedLatenessSecond() + ", timeUnit=" + this.getTimeUnit() + ")";
    }
}
