/*
 * Pairs each algorithm scene type (DETECTION, FORECAST) with its value string and converts between
 * the two by linear scan. Unknown or null input returns null from both lookups. The algorithmScene
 * set holds every value string.
 */
package com.ixnodor.aops.monitor.enums;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum AlgorithmSceneEnum {
    /**
     * 异常检测场景
     */
    ANOMALY_DETECTION("DETECTION", "anomaly_detection"),
    /**
     * 预测场景
     */
    FORECASTING("FORECAST", "forecasting");

    private final String type;
    private final String value;
    /**
     * 所有算法场景的集合
     */
    public static final Set<String> algorithmScene;

    static {
        // Runs after both constants exist, because enum constants are created before the other
        // static initialisers. The set then holds anomaly_detection and forecasting and cannot be
        // modified.
        algorithmScene = Collections.unmodifiableSet(initializeAlgorithmScene());
    }

    private AlgorithmSceneEnum(String type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Example: DETECTION gives anomaly_detection.
     */
    public static String getValue(String type) {
        AlgorithmSceneEnum[] algorithmSceneEnums = values();
        for (AlgorithmSceneEnum algorithmSceneEnum : algorithmSceneEnums) {
            if (algorithmSceneEnum.type().equals(type)) {
                return algorithmSceneEnum.value();
            }
        }
        return null;
    }

    /**
     * Reverse lookup: forecasting gives FORECAST.
     */
    public static String getType(String value) {
        AlgorithmSceneEnum[] algorithmSceneEnums = values();
        for (AlgorithmSceneEnum algorithmResultEnum : algorithmSceneEnums) {
            if (algorithmResultEnum.value().equals(value)) {
                return algorithmResultEnum.type();
            }
        }
        return null;
    }

    public String value() {
        return this.value;
    }

    public String type() {
        return this.type;
    }

    private static Set<String> initializeAlgorithmScene() {
        Set<String> set = new HashSet<>();
        for (AlgorithmSceneEnum sceneEnum : AlgorithmSceneEnum.values()) {
            set.add(sceneEnum.value());
        }
        return set;
    }


}
