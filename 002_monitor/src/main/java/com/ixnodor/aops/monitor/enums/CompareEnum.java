/*
 * String comparison operators, each holding its symbol and a test of a value against a condition.
 * EQUALS and LIKE compare against the condition's toString, IN expects the condition to be a List,
 * and each NOT form returns the inverse of its positive form. valueIsString tells callers which
 * operators take a single value rather than a list.
 */
package com.ixnodor.aops.monitor.enums;

import java.util.List;

public enum CompareEnum {

    EQUALS("=") {
        @Override
        public boolean compareValue(Object conditionVales, String value) {
            // Example: condition Integer 5 and value "5" match, because the condition is compared
            // through toString.
            return conditionVales.toString().equals(value);
        }
    },
    NOT_EQUALS("!=") {
        @Override
        public boolean compareValue(Object conditionVales, String value) {
            return !EQUALS.compareValue(conditionVales, value);
        }
    },
    LIKE("LIKE") {
        @Override
        public boolean compareValue(Object conditionVales, String value) {
            // Substring test: true when value contains conditionVales' text anywhere.
            return value.contains(conditionVales.toString());
        }
    },
    NOT_LIKE("NOT LIKE") {
        @Override
        public boolean compareValue(Object conditionVales, String value) {
            return !LIKE.compareValue(conditionVales, value);
        }
    },
    IN("IN") {
        @Override
        public boolean compareValue(Object conditionVales, String value) {
            // The condition is cast to List, so any other type throws ClassCastException; matching
            // uses the list elements' equals.
            return ((List) conditionVales).contains(value);
        }
    },
    NOT_IN("NOT IN") {
        @Override
        public boolean compareValue(Object conditionVales, String value) {
            return !IN.compareValue(conditionVales, value);
        }
    }
    ;

    private String compareValue;

    CompareEnum(String compareValue) {
        this.compareValue = compareValue;
    }

    public String getCompareValue() {
        return compareValue;
    }

    public static boolean valueIsString(CompareEnum compareEnum) {
        return compareEnum != IN && compareEnum != NOT_IN;
    }

    public abstract boolean compareValue(Object conditionVales, String value);

}
