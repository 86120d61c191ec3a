/*
 * Filter comparison operators. Each constant pairs its operator text with the DOIA
 * algorithm-platform operator and tests a condition against a string value through compareValue.
 * Each negated operator calls its positive twin and inverts the result.
 */
package com.ixnodor.aops.metric.enums;

import java.util.List;

public enum CompareEnum {

    EQUALS("=", AlgorithmFilterConditionEnum.E) {
        @Override
        public boolean compareValue(Object conditionVales, String value) {
            // Compares the condition's toString text with value. A null value gives false.
            return conditionVales.toString().equals(value);
        }
    },
    NOT_EQUALS("!=", AlgorithmFilterConditionEnum.NE) {
        @Override
        public boolean compareValue(Object conditionVales, String value) {
            // Delegates to EQUALS, so the two always disagree for the same inputs.
            return !EQUALS.compareValue(conditionVales, value);
        }
    },
    LIKE("LIKE", AlgorithmFilterConditionEnum.LIKE) {
        @Override
        public boolean compareValue(Object conditionVales, String value) {
            // Substring test: true when value contains conditionVales' text anywhere.
            return value.contains(conditionVales.toString());
        }
    },
    NOT_LIKE("NOT LIKE", AlgorithmFilterConditionEnum.NLIKE) {
        @Override
        public boolean compareValue(Object conditionVales, String value) {
            return !LIKE.compareValue(conditionVales, value);
        }
    },
    IN("IN", AlgorithmFilterConditionEnum.IN) {
        @Override
        public boolean compareValue(Object conditionVales, String value) {
            // The raw cast needs conditionVales to be a List, and contains uses equals. For
            // example, ["a", "b"] with "b" gives true, but a list of numbers never matches a
            // string value.
            return ((List) conditionVales).contains(value);
        }
    },
    NOT_IN("NOT IN", AlgorithmFilterConditionEnum.NIN) {
        @Override
        public boolean compareValue(Object conditionVales, String value) {
            return !IN.compareValue(conditionVales, value);
        }
    }
    ;

    /**
     * The operator text, such as "NOT LIKE". It shares its name with the abstract compareValue
     * method but is only returned by getCompareValue.
     */
    private String compareValue;

    /**
     * The matching filter operator of the DOIA algorithm platform.
     */
    private AlgorithmFilterConditionEnum doiaCompare;

    CompareEnum(String compareValue, AlgorithmFilterConditionEnum doiaCompare) {
        this.compareValue = compareValue;
        this.doiaCompare = doiaCompare;
    }

    public String getCompareValue() {
        return compareValue;
    }

    public String getDoiaCompareValue() {
        // Returns the code of the paired AlgorithmFilterConditionEnum.
        return doiaCompare.getCode();
    }

    /**
     * False only for IN and NOT_IN, the two operators whose condition is a list rather than a
     * single string.
     */
    public static boolean valueIsString(CompareEnum compareEnum) {
        return compareEnum != IN && compareEnum != NOT_IN;
    }

    public abstract boolean compareValue(Object conditionVales, String value);

}
