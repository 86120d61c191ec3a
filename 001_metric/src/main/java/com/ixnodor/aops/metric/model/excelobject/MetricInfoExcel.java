/*
 * Holds one source metric's name and aggregation function, both exported as sheet columns through
 * EasyPOI annotations. AggregationConfExcelObject holds a list of these under its collection
 * header, so each instance becomes one sub-row there. Equality and hashing cover both fields.
 */
package com.ixnodor.aops.metric.model.excelobject;

import cn.afterturn.easypoi.excel.annotation.Excel;
import cn.afterturn.easypoi.excel.annotation.ExcelTarget;

import java.io.Serializable;

/**
 * @describe 原始指标属性
 */
@ExcelTarget("MetricInfo")
public class MetricInfoExcel implements Serializable {

    @Excel(name = "原始指标名称")
    private String metricName;
    @Excel(name = "聚合方式")
    private String aggFunction;

    public String getMetricName() {
        return this.metricName;
    }

    public String getAggFunction() {
        return this.aggFunction;
    }

    public void setMetricName(final String metricName) {
        this.metricName = metricName;
    }

    public void setAggFunction(final String aggFunction) {
        this.aggFunction = aggFunction;
    }

    @Override
    public boolean equals(final Object o) {
        if(o == this) {
            return true;
        }
        if(!(o instanceof MetricInfoExcel)) {
            return false;
        }
        final MetricInfoExcel other = (MetricInfoExcel) o;
        // The reverse canEqual call keeps equality symmetric when a subclass restricts it.
        if(!other.canEqual((Object) this)) {
            return false;
        }
        final Object this$metricName = this.getMetricName();
        final Object other$metricName = other.getMetricName();
        // This is a null-safe comparison: two null names match, and a null name never matches a
        // non-null one.
        if(this$metricName == null ? other$metricName != null : !this$metricName.equals(other$metricName)) {
            return false;
        }
        final Object this$aggFunction = this.getAggFunction();
        final Object other$aggFunction = other.getAggFunction();
        if(this$aggFunction == null ? other$aggFunction != null : !this$aggFunction.equals(other$aggFunction)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof MetricInfoExcel;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $metricName = this.getMetricName();
        result = result * PRIME + ($metricName == null ? 43 : $metricName.hashCode());
        final Object $aggFunction = this.getAggFunction();
        result = result * PRIME + ($aggFunction == null ? 43 : $aggFunction.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "MetricInfoExcel(metricName=" + this.getMetricName() + ", aggFunction=" + this.getAggFunction() + ")";
    }
}
