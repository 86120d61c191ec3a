/*
 * Classifies a health score into one of five bands and returns the band or its display name. Each
 * band covers its min up to, but not including, its max, and the top score gets a special case.
 */
package com.ixnodor.aops.monitor.enums;

public enum HealthLevelEnum {

    BORMAL("正常",100,80), LOW("警告",80,60), MIDDLE("中等", 60, 40), HIGH("严重",40,20), HEAVY("灾难",20,0);

    private String levelName;
    private double max;
    private double min;
    HealthLevelEnum(String levelName, double max, double min){
        this.levelName = levelName;
        this.max = max;
        this.min = min;
    }
    public String getLevelName() {
        return levelName;
    }

    public double getMax() {
        return max;
    }

    public double getMin() {
        return min;
    }

    /**
     * Example: 100 matches the exact-max check, and without it would return null. 80 falls in
     * BORMAL's [80,100) and 59.9 in MIDDLE. Values above 100 or below 0 return null.
     */
    public static HealthLevelEnum getHealthLevelEnum(double value){
        if(value == BORMAL.max){
            return BORMAL;
        }
        for (HealthLevelEnum h: HealthLevelEnum.values()) {
            if(value < h.getMax() && value >= h.getMin()){
                return h;
            }
        }
        return null;
    }

    public static  String getHealthLevelName(double value){
        HealthLevelEnum healthLevelEnum = getHealthLevelEnum(value);
        if(null != healthLevelEnum){
            return healthLevelEnum.getLevelName();
        }
        return null;
    }
}
