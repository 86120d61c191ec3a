/*
 * Carries the result for one dimension key of a single entity and metric: a MetricStatistical and
 * a list of MetricGraph. The accessors, equals, hashCode and toString all work over the same three
 * fields.
 */
package com.ixnodor.aops.monitor.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 单实体单指标多维度表格
 *
 */
@Data
public class DimensionMetricGraph implements Serializable {


    private String metricDimensionKey;

    private MetricStatistical metricStatistical;

    private List<MetricGraph> result;
    public String getMetricDimensionKey() {
        return this.metricDimensionKey;
    }

    public MetricStatistical getMetricStatistical() {
        return this.metricStatistical;
    }

    public List<MetricGraph> getResult() {
        return this.result;
    }

    public void setMetricDimensionKey(final String metricDimensionKey) {
        this.metricDimensionKey = metricDimensionKey;
    }

    public void setMetricStatistical(final MetricStatistical metricStatistical) {
        this.metricStatistical = metricStatistical;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later edits to that list change
     * this object.
     */
    public void setResult(final List<MetricGraph> result) {
        this.result = result;
    }

    /**
     * result is compared with List.equals, so element order counts and each MetricGraph is matched
     * by its own equals. canEqual is asked of the other object so the check stays symmetric for
     * subclasses.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DimensionMetricGraph)) return false;
        final DimensionMetricGraph other = (DimensionMetricGraph) o;
        if (!other.canEqual(this)) return false;
        final Object this$metricDimensionKey = this.getMetricDimensionKey();
        final Object other$metricDimensionKey = other.getMetricDimensionKey();
        if (this$metricDimensionKey == null ? other$metricDimensionKey != null : !this$metricDimensionKey.equals(other$metricDimensionKey))
            return false;
        final Object this$metricStatistical = this.getMetricStatistical();
        final Object other$metricStatistical = other.getMetricStatistical();
        if (this$metricStatistical == null ? other$metricStatistical != null : !this$metricStatistical.equals(other$metricStatistical))
            return false;
        final Object this$result = this.getResult();
        final Object other$result = other.getResult();
        if (this$result == null ? other$result != null : !this$result.equals(other$result)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof DimensionMetricGraph;
    }

    @Override
    public int hashCode() {
        // With all three fields null the hash is 6061*59+43 = 357642. A change in any field feeds
        // through the same 59 multiplier.
        final int PRIME = 59;
        int result = 1;
        final Object $metricDimensionKey = this.getMetricDimensionKey();
        result = result * PRIME + ($metricDimensionKey == null ? 43 : $metricDimensionKey.hashCode());
        final Object $metricStatistical = this.getMetricStatistical();
        result = result * PRIME + ($metricStatistical == null ? 43 : $metricStatistical.hashCode());
        final Object $result = this.getResult();
        result = result * PRIME + ($result == null ? 43 : $result.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Nested values print through their own toString, so the output grows with the size of the
        // result list.
        return "DimensionMetricGraph(metricDimensionKey=" + this.getMetricDimensionKey() + ", metricStatistical=" + this.getMetricStatistical() + ", result=" + this.getResult() + ")";
    }
}
