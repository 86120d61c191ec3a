/*
 * Groups the inputs of one query: a time range, a table name, a list of BasicMetricQuery items, an
 * interval string and a list of QueryFuncDetail items. Fields are set and read through plain
 * accessors with no checks, so any of them may be null, and the lists are kept by reference.
 * equals, hashCode and toString each walk the six fields in declaration order.
 */
package com.ixnodor.aops.monitor.model.multiDimension;

import java.util.List;

public class MultiDimensionQueryVo {
    /**
     * Boxed Long, so an unset bound is null, and nothing here requires startTime to come before
     * endTime.
     */
    private Long startTime;

    private Long endTime;

    private String queryTable;

    /**
     * Held by reference, so changing this list after it is set changes both the equality and the
     * hash code of this object.
     */
    private List<BasicMetricQuery> basicMetricQueries;

    /**
     * Kept as free text; this type does no parsing or unit check on the interval.
     */
    private String metricInterval;

    private List<QueryFuncDetail> queryFuncDetails;

    public Long getStartTime() {
        return this.startTime;
    }

    public Long getEndTime() {
        return this.endTime;
    }

    public String getQueryTable() {
        return this.queryTable;
    }

    public List<BasicMetricQuery> getBasicMetricQueries() {
        return this.basicMetricQueries;
    }

    public String getMetricInterval() {
        return this.metricInterval;
    }

    public List<QueryFuncDetail> getQueryFuncDetails() {
        return this.queryFuncDetails;
    }

    public void setStartTime(final Long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(final Long endTime) {
        this.endTime = endTime;
    }

    public void setQueryTable(final String queryTable) {
        this.queryTable = queryTable;
    }

    /**
     * Stores the list as given without copying, so the caller and this object share it.
     */
    public void setBasicMetricQueries(final List<BasicMetricQuery> basicMetricQueries) {
        this.basicMetricQueries = basicMetricQueries;
    }

    public void setMetricInterval(final String metricInterval) {
        this.metricInterval = metricInterval;
    }

    public void setQueryFuncDetails(final List<QueryFuncDetail> queryFuncDetails) {
        this.queryFuncDetails = queryFuncDetails;
    }

    /**
     * Returns false at the first field pair that differs. A pair matches when both values are null
     * or the left value's equals accepts the right one.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof MultiDimensionQueryVo)) {
            return false;
        } else {
            final MultiDimensionQueryVo other = (MultiDimensionQueryVo) o;
            // other.canEqual(this) lets a subclass that overrides canEqual decline equality, which
            // keeps the relation symmetric.
            if (!other.canEqual(this)) {
                return false;
            } else {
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

                Object this$queryTable = this.getQueryTable();
                Object other$queryTable = other.getQueryTable();
                if (this$queryTable == null) {
                    if (other$queryTable != null) {
                        return false;
                    }
                } else if (!this$queryTable.equals(other$queryTable)) {
                    return false;
                }

                // List.equals compares the sizes and then each element in order through that
                // element's equals, so the same BasicMetricQuery items in a different order make
                // the objects unequal.
                Object this$basicMetricQueries = this.getBasicMetricQueries();
                Object other$basicMetricQueries = other.getBasicMetricQueries();
                if (this$basicMetricQueries == null) {
                    if (other$basicMetricQueries != null) {
                        return false;
                    }
                } else if (!this$basicMetricQueries.equals(other$basicMetricQueries)) {
                    return false;
                }

                Object this$metricInterval = this.getMetricInterval();
                Object other$metricInterval = other.getMetricInterval();
                if (this$metricInterval == null) {
                    if (other$metricInterval != null) {
                        return false;
                    }
                } else if (!this$metricInterval.equals(other$metricInterval)) {
                    return false;
                }

                Object this$queryFuncDetails = this.getQueryFuncDetails();
                Object other$queryFuncDetails = other.getQueryFuncDetails();
                if (this$queryFuncDetails == null) {
                    if (other$queryFuncDetails != null) {
                        return false;
                    }
                } else if (!this$queryFuncDetails.equals(other$queryFuncDetails)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(final Object other) {
        return other instanceof MultiDimensionQueryVo;
    }

    /**
     * Starts at 1 and, for each field, takes result*59 plus the field's hash, or plus 43 for null.
     * With every field null, the first five steps give 102, 6061, 357642, 21100921 and 1244954382;
     * the sixth step overflows the int range and wraps silently.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $startTime = this.getStartTime();
        result = result * 59 + ($startTime == null ? 43 : $startTime.hashCode());
        Object $endTime = this.getEndTime();
        result = result * 59 + ($endTime == null ? 43 : $endTime.hashCode());
        Object $queryTable = this.getQueryTable();
        result = result * 59 + ($queryTable == null ? 43 : $queryTable.hashCode());
        Object $basicMetricQueries = this.getBasicMetricQueries();
        result = result * 59 + ($basicMetricQueries == null ? 43 : $basicMetricQueries.hashCode());
        Object $metricInterval = this.getMetricInterval();
        result = result * 59 + ($metricInterval == null ? 43 : $metricInterval.hashCode());
        Object $queryFuncDetails = this.getQueryFuncDetails();
        result = result * 59 + ($queryFuncDetails == null ? 43 : $queryFuncDetails.hashCode());
        return result;
    }

    /**
     * The nested lists print through their own toString, which uses each element's toString.
     */
    public String toString() {
        return "MultiDimensionQueryVo(startTime=" + this.getStartTime() + ", endTime=" + this.getEndTime()
                + ", queryTable=" + this.getQueryTable() + ", basicMetricQueries=" + this.getBasicMetricQueries()
                + ", metricInterval=" + this.getMetricInterval() + ", queryFuncDetails=" + this.getQueryFuncDetails()
                + ")";
    }
}
