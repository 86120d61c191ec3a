/*
 * Classifies a health score into a level label, each constant covering the half-open score range
 * (minScore, maxScore] with a matching alert label, from NORMAL at 100–80 down to HEAVY at 20–0.
 */
package com.ixnodor.aops.metric.enums.monitorrule;

/**
 * 严重等级
 *
 */
public enum SeverityLevelEnum {
    NORMAL("正常", "正常", 100, 80),

    LOW("低", "警告", 80, 60),

    MIDDLE("中", "中等", 60, 40),

    HIGH("高", "严重", 40, 20),

    HEAVY("严重", "灾难", 20, 0),
    ;

    private String healthLevel;
    private String alertLevel;
    private double maxScore;
    private double minScore;

    public static String getHealthLevel(double value) {
        for (SeverityLevelEnum severityLevelEnum : SeverityLevelEnum.values()) {
            // Zero would miss every range because the lower bounds are exclusive, so it maps
            // straight to HEAVY.
            if (value == 0) {
                return HEAVY.getHealthLevel();
            }
            // Boundaries fall to the lower level: 80 fails NORMAL because 80 > 80 is false, then
            // matches LOW; scores above 100 or below 0 return null.
            if ((severityLevelEnum.getMaxScore() >= value) && (value > severityLevelEnum.getMinScore())) {
                return severityLevelEnum.getHealthLevel();
            }
        }
        return null;
    }

    public String getHealthLevel() {
        return healthLevel;
    }

    public String getAlertLevel() {
        return alertLevel;
    }

    public double getMaxScore() {
        return maxScore;
    }

    public double getMinScore() {
        return minScore;
    }

    SeverityLevelEnum(final String healthLevel, final String alertLevel, final double maxScore, final double minScore) {
        this.healthLevel = healthLevel;
        this.alertLevel = alertLevel;
        this.maxScore = maxScore;
        this.minScore = minScore;
    }

    SeverityLevelEnum() {
    }
}
