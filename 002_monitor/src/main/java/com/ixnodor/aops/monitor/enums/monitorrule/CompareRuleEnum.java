/*
 * Defines static-threshold alert comparisons, each constant supplying two checks. One compares
 * against a configured threshold, the other against upper and lower bounds from an algorithm. GT
 * and GTE use only the upper bound, LT and LTE only the lower, and NOT_BETWEEN both. The Boolean
 * result lets a missing threshold come back as null instead of false.
 */
package com.ixnodor.aops.monitor.enums.monitorrule;

import java.util.List;

/**
 * 静态阈值告警 告警条件枚举
 *
 */
public enum CompareRuleEnum {


    GT("greaterthan", ">", "大于", "增加了") {
        @Override
        public Boolean compareValue(double value, Object compareValue) {
            // A null threshold yields null, a third outcome callers must handle. A non-null value
            // that is not a Double throws ClassCastException.
            if (null == compareValue) {
                return null;
            }
            return value > (Double) compareValue;

        }

        @Override
        public Boolean compareAlgorithmValue(double value, double up, double down) {
            return value > up;

        }
    },
    LT("lessthan", "<", "小于", "减少了") {
        @Override
        public Boolean compareValue(double value, Object compareValue) {
            if (null == compareValue) {
                return null;
            }
            return value < (Double) compareValue;

        }

        @Override
        public Boolean compareAlgorithmValue(double value, double up, double down) {
            return value < down;

        }
    },
    GTE("greatethanequal", ">=", "大于等于", "增加了") {
        @Override
        public Boolean compareValue(double value, Object compareValue) {
            if (null == compareValue) {
                return null;
            }
            return value >= (Double) compareValue;

        }

        @Override
        public Boolean compareAlgorithmValue(double value, double up, double down) {
            return value >= up;

        }
    },
    LTE("lessthanequal", "<=", "小于等于", "减少了") {
        @Override
        public Boolean compareValue(double value, Object compareValue) {
            if (null == compareValue) {
                return null;
            }
            return value <= (Double) compareValue;

        }

        @Override
        public Boolean compareAlgorithmValue(double value, double up, double down) {
            return value <= down;

        }
    },
    /**
     * Expects a two-element list with the upper bound first. For [10, 5], value 12 or 3 gives true
     * and 7 gives false. A list with fewer than two elements throws.
     */
    NOT_BETWEEN("notequal", ">||<", "大于或小于", "变化了") {
        @Override
        public Boolean compareValue(double value, Object compareValue) {
            if (null == compareValue) {
                return null;
            }
            List<Double> valueList = (List<Double>) compareValue;
            return value > valueList.get(0) || value < valueList.get(1);
        }

        @Override
        public Boolean compareAlgorithmValue(double value, double up, double down) {
            return value > up || value < down;
        }
    };

    private String name;
    private String expression;
    private String desc;
    private String comparator;

    /**
     * Takes a Double for the four single comparisons and a List of Double for NOT_BETWEEN.
     */
    public abstract Boolean compareValue(double value, Object compareValue);

    public abstract Boolean compareAlgorithmValue(double value, double up, double down);

    private CompareRuleEnum(String name, String expression, String desc, String comparator) {
        this.name = name;
        this.expression = expression;
        this.desc = desc;
        this.comparator = comparator;
    }

    /**
     * The comparator is the change wording shown for the rule, such as increased or decreased.
     */
    public String getComparator() {
        return comparator;
    }

    public String getDesc() {
        return desc;
    }
}
