package com.ixnodor.aops.metric.enums;

/**
 * 任务粒度单位. A granularity is a number and a unit letter, e.g. "30s", "1m", "12h", "1d"; the
 * xxl-job cron fires every that many units, at second timeOffset (0 to 59) of the period's first
 * minute, e.g. "1m" with offset 10 gives "10 0/1 * * * ? *".
 */
public enum GranularityUnitEnum {

    SECOND("s") {
        @Override
        public String getCron(String granularity, int timeOffset) {
            // The offset cannot be applied within a period shorter than a minute.
            return "0/" + getNumber(granularity) + " * * * * ? *";
        }
    },
    MINUTE("m") {
        @Override
        public String getCron(String granularity, int timeOffset) {
            return timeOffset + " 0/" + getNumber(granularity) + " * * * ? *";
        }
    },
    HOUR("h") {
        @Override
        public String getCron(String granularity, int timeOffset) {
            return timeOffset + " 0 0/" + getNumber(granularity) + " * * ? *";
        }
    },
    DAY("d") {
        @Override
        public String getCron(String granularity, int timeOffset) {
            return timeOffset + " 0 0 1/" + getNumber(granularity) + " * ? *";
        }
    };

    private final String unit;

    GranularityUnitEnum(String unit) {
        this.unit = unit;
    }

    public String getUnit() {
        return unit;
    }

    public abstract String getCron(String granularity, int timeOffset);

    private static int getNumber(String granularity) {
        String g = granularity.trim();
        return Integer.parseInt(g.substring(0, g.length() - 1));
    }

    /**
     * Chooses by the last letter, which is case-sensitive ("M", months, is not supported); an
     * empty or unknown granularity returns null.
     */
    public static GranularityUnitEnum getGranularityUnitEnum(String granularity) {
        if (granularity == null || granularity.trim().isEmpty()) {
            return null;
        }
        String g = granularity.trim();
        String unit = g.substring(g.length() - 1);
        for (GranularityUnitEnum e : values()) {
            if (e.unit.equals(unit)) {
                return e;
            }
        }
        return null;
    }
}
