/*
 * Pairs each scene type string, DETECTION or FORECAST, with a lowercase value and converts between
 * them with linear scans that return null on no match. algorithmScene is a read-only set of the
 * values, built once at class load after the constants exist.
 */
package com.ixnodor.aops.metric.enums;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum AlgorithmSceneEnum {

    ANOMALY_DETECTION("DETECTION", "anomaly_detection"),
    FORECASTING("FORECAST", "forecasting");

    private final String type;
    private final String value;

    /**
     * Contains anomaly_detection and forecasting, the value strings, not the type strings.
     */
    public static final Set<String> algorithmScene = Collections.unmodifiableSet(initializeAlgorithmScene());

    AlgorithmSceneEnum(String type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Exact, case-sensitive match on type: getValue("FORECAST") returns forecasting, while
     * "forecast" or null returns null.
     */
    public static String getValue(String type) {

        AlgorithmSceneEnum[] algorithmSceneEnums = AlgorithmSceneEnum.values();
        for (AlgorithmSceneEnum algorithmSceneEnum : algorithmSceneEnums) {
            if (algorithmSceneEnum.type().equals(type)) {
                return algorithmSceneEnum.value();
            }
        }

        return null;
    }

    /**
     * Reverse of getValue: getType("anomaly_detection") returns DETECTION, and any unknown value
     * returns null.
     */
    public static String getType(String value) {

        AlgorithmSceneEnum[] algorithmSceneEnums = AlgorithmSceneEnum.values();
        for (AlgorithmSceneEnum algorithmResultEnum : algorithmSceneEnums) {
            if (algorithmResultEnum.value().equals(value)) {
                return algorithmResultEnum.type();
            }
        }

        return null;
    }

    public String value() {
        return value;
    }

    public String type() {
        return type;
    }

    private static Set<String> initializeAlgorithmScene() {
        Set<String> set = new HashSet<>();
        for (AlgorithmSceneEnum sceneEnum : AlgorithmSceneEnum.values()) {
            set.add(sceneEnum.value());
        }
        return set;
    }
}
