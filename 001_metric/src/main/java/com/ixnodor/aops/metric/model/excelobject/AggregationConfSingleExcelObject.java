/*
 * Holds one metric's aggregation setting as a flat record: a key, the metric's id, code and name,
 * an aggregation function and an int interval. Unlike the sibling export classes, it carries no
 * EasyPOI annotations and does not implement Serializable, so nothing here marks it for sheet
 * columns. Equality, hashing and toString cover all six fields, and the setters store values
 * without checks.
 */
package com.ixnodor.aops.metric.model.excelobject;

public class AggregationConfSingleExcelObject {
    private String key;
    /**
     * Boxed Integer, so the id can be null; equals then matches it only against another null id.
     */
    private Integer metricId;
    private String metricCode;
    private String metricName;
    private String aggFunction;
    /**
     * The field name inteval is used as it stands. The getter and setter follow it, so bean-based
     * tools see a property named inteval. Being an int, it defaults to 0.
     */
    private int inteval;

    public String getKey() {
        return this.key;
    }

    public Integer getMetricId() {
        return this.metricId;
    }

    public String getMetricCode() {
        return this.metricCode;
    }

    public String getMetricName() {
        return this.metricName;
    }

    public String getAggFunction() {
        return this.aggFunction;
    }

    public int getInteval() {
        return this.inteval;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public void setMetricId(final Integer metricId) {
        this.metricId = metricId;
    }

    public void setMetricCode(final String metricCode) {
        this.metricCode = metricCode;
    }

    public void setMetricName(final String metricName) {
        this.metricName = metricName;
    }

    public void setAggFunction(final String aggFunction) {
        this.aggFunction = aggFunction;
    }

    public void setInteval(final int inteval) {
        this.inteval = inteval;
    }

    @Override
    public boolean equals(final Object o) {
        if(o == this) {
            return true;
        }
        if(!(o instanceof AggregationConfSingleExcelObject)) {
            return false;
        }
        final AggregationConfSingleExcelObject other = (AggregationConfSingleExcelObject) o;
        // The reverse canEqual call lets a subclass that overrides canEqual decline equality in
        // both directions.
        if(!other.canEqual((Object) this)) {
            return false;
        }
        final Object this$key = this.getKey();
        final Object other$key = other.getKey();
        if(this$key == null ? other$key != null : !this$key.equals(other$key)) {
            return false;
        }
        final Object this$metricId = this.getMetricId();
        final Object other$metricId = other.getMetricId();
        if(this$metricId == null ? other$metricId != null : !this$metricId.equals(other$metricId)) {
            return false;
        }
        final Object this$metricCode = this.getMetricCode();
        final Object other$metricCode = other.getMetricCode();
        if(this$metricCode == null ? other$metricCode != null : !this$metricCode.equals(other$metricCode)) {
            return false;
        }
        final Object this$metricName = this.getMetricName();
        final Object other$metricName = other.getMetricName();
        if(this$metricName == null ? other$metricName != null : !this$metricName.equals(other$metricName)) {
            return false;
        }
        final Object this$aggFunction = this.getAggFunction();
        final Object other$aggFunction = other.getAggFunction();
        if(this$aggFunction == null ? other$aggFunction != null : !this$aggFunction.equals(other$aggFunction)) {
            return false;
        }
        // The int is compared with != because a primitive has no null case.
        if(this.getInteval() != other.getInteval()) {
            return false;
        }
        return true;
    }

    /**
     * This is overridden by subclasses that must not equal plain instances; equals calls it on the
     * other object.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof AggregationConfSingleExcelObject;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $key = this.getKey();
        result = result * PRIME + ($key == null ? 43 : $key.hashCode());
        final Object $metricId = this.getMetricId();
        result = result * PRIME + ($metricId == null ? 43 : $metricId.hashCode());
        final Object $metricCode = this.getMetricCode();
        result = result * PRIME + ($metricCode == null ? 43 : $metricCode.hashCode());
        final Object $metricName = this.getMetricName();
        result = result * PRIME + ($metricName == null ? 43 : $metricName.hashCode());
        final Object $aggFunction = this.getAggFunction();
        result = result * PRIME + ($aggFunction == null ? 43 : $aggFunction.hashCode());
        // The interval is added raw as the last step. Two objects that differ only in interval,
        // say 0 and 1, therefore get hashes exactly one apart, modulo int wrap.
        result = result * PRIME + this.getInteval();
        return result;
    }

    @Override
    public String toString() {
        // The text form lists the fields in declaration order, so null fields print as the word
        // null.
        return "AggregationConfSingleExcelObject(key=" + this.getKey() + ", metricId=" + this.getMetricId() + ", metricCode=" + this.getMetricCode() + ", metricName=" + this.getMetricName() + ", aggFunction=" + this.getAggFunction() + ", inteval=" + this.getInteval() + ")";
    }
}
