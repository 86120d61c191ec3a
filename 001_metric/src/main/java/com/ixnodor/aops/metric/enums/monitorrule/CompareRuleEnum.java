/*
 * Defines the comparison operators for monitor rules, each constant supplying its own test against
 * a fixed threshold and its own test against an upper and lower band. Constants of the same
 * direction share a comparator code: GT and GTE use 1130006, and LT and LTE use 1130007.
 */
package com.ixnodor.aops.metric.enums.monitorrule;

import java.util.List;

/**
 * 比较规则
 *
 */
public enum CompareRuleEnum {

    GT("greaterthan", ">", 1130001, 1130006) {
        @Override
        public Boolean compareValue(double value, Object compareValue) {
            // A null threshold yields null rather than false, so callers get three outcomes, and a
            // threshold that is not a Double throws ClassCastException. Example: compareValue(5.0,
            // 3.0) returns true.
            if (null == compareValue) {
                return null;
            }
            return value > (Double) compareValue;
        }

        @Override
        public Boolean compareAlgorithmValue(double value, double up, double down) {
            // Only the upper bound matters for greater-than; down is ignored.
            return value > up;
        }
    },
    LT("lessthan", "<", 1130002, 1130007) {
        @Override
        public Boolean compareValue(double value, Object compareValue) {
            if (null == compareValue) {
                return null;
            }
            return value < (Double) compareValue;
        }

        @Override
        public Boolean compareAlgorithmValue(double value, double up, double down) {
            // Only the lower bound matters here; up is ignored.
            return value < down;
        }
    },
    GTE("greatethanequal", ">=", 1130003, 1130006) {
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
    LTE("lessthanequal", "<=", 1130004, 1130007) {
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

    NOT_BETWEEN("notequal", ">||<", 1130005, 1130010) {
        @Override
        public Boolean compareValue(double value, Object compareValue) {
            if (null == compareValue) {
                return null;
            }
            // Index 0 is read as the upper bound and index 1 as the lower bound. With [90.0,
            // 10.0], a value of 95 or 5 gives true and 50 gives false; a list shorter than two
            // throws IndexOutOfBoundsException.
            List<Double> valueList = (List<Double>) compareValue;
            return (value > valueList.get(0)) || (value < valueList.get(1));
        }

        @Override
        public Boolean compareAlgorithmValue(double value, double up, double down) {
            // True when the value leaves the band in either direction; with up 90 and down 10, a
            // value of 95 gives true.
            return value > up || value < down;
        }
    };


    private String name;
    private String expression;
    private long desc;
    private long comparator;


    public abstract Boolean compareValue(double value, Object compareValue);

    public abstract Boolean compareAlgorithmValue(double value, double up, double down);


    CompareRuleEnum(String name, String expression, long desc, long comparator) {
        this.name = name;
        this.expression = expression;
        this.desc = desc;
        this.comparator = comparator;
    }

    public long getComparator() {
        return comparator;
    }

    public long getDesc() {
        return desc;
    }


}
