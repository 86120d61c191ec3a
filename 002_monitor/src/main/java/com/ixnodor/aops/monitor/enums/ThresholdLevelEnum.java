/*
 * Links each threshold level to a health name, a threshold name and an index. Lookups go from
 * index to name and from name to index, and each needs an exact match.
 */
package com.ixnodor.aops.monitor.enums;

/**
 * 阈值等级健康度等级 枚举
 */
public enum  ThresholdLevelEnum {

    /**
     * The indexes 100, 70, 50, 30 and 0 are the lookup keys. They are distinct, so each index
     * resolves to one constant.
     */
    NORMAL("正常","正常",100), LOW("低","警告",70), MIDDLE("中","中等",50), HIGH("高","严重",30), HEAVY("严重","灾难",0);

    private String healthName;
    private String thresholdName;
    private int index;

    ThresholdLevelEnum(String healthName,String thresholdName,int index){
        this.healthName = healthName;
        this.thresholdName = thresholdName;
        this.index = index;
    }

    /**
     * Only exact indexes match: 70 returns 警告, while 60 returns null.
     */
    public static String getThresholdLevelName(int index){
        for (ThresholdLevelEnum c : ThresholdLevelEnum.values()) {
            if (c.getIndex() == index) {
                return c.getThresholdName();
            }
        }
        return null;
    }

    public static String getHealthLevelName(int index){
        for (ThresholdLevelEnum c : ThresholdLevelEnum.values()) {
            if (c.getIndex() == index) {
                return c.getHealthName();
            }
        }
        return null;
    }

    /**
     * Unknown or null names return -1 rather than throwing, because equals is called on the
     * constant's name.
     */
    public static int getHealthLevelIndex(String name){
        for (ThresholdLevelEnum c : ThresholdLevelEnum.values()) {
            String valueName = c.getHealthName();
            if( valueName.equals(name)){
                return c.getIndex();
            }
        }
        return -1;
    }

    public static int getThresholdLevelIndex(String name){
        for (ThresholdLevelEnum c : ThresholdLevelEnum.values()) {
            String valueName = c.getThresholdName();
            if( valueName.equals(name)){
                return c.getIndex();
            }
        }
        return -1;
    }

    public String getThresholdName() {
        return thresholdName;
    }

    public String getHealthName() {
        return healthName;
    }

    /**
     * These setters change the constant itself, which the whole JVM shares, so later lookups see
     * the new values.
     */
    public void setHealthName(String healthName) {
        this.healthName = healthName;
    }

    public void setThresholdName(String thresholdName) {
        this.thresholdName = thresholdName;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
