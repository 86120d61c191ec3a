/*
 * Names the six columns of a health computation result; each constant stores its lowercase column
 * string exactly as written, and getColumn returns it unchanged for code that reads or writes
 * those columns.
 */
package com.ixnodor.aops.metric.enums.health;

/**
 * Compute result column
 *
 */
public enum HealthComputeResultColumnEnum {

    /**
     * health_model
     */
    HEALTH_MODEL("health_model"),
    /**
     * target_name
     */
    TARGET_NAME("target_name"),
    /**
     * ci_id
     */
    CI_ID("ci_id"),
    /**
     * health_time
     */
    HEALTH_TIME("health_time"),
    /**
     * health_value
     */
    HEALTH_VALUE("health_value"),
    /**
     * health_composition
     */
    HEALTH_COMPOSITION("health_composition"),
    ;

    private String column;

    HealthComputeResultColumnEnum(String column) {
        this.column = column;
    }

    public String getColumn() {
        return column;
    }
}
