/*
 * Carries one algorithm result record and derives its algorithmThreshold from the JSON object held
 * in dataJson. It reads the DS, VALUE_YHAT_UPPER, VALUE_YHAT_LOWER, VALUE_YHAT, ANOMALY and VALUE
 * entries under column names chosen by AlgorithmResultColumnEnum. Which name set applies depends
 * on algorithmResultType (TIMA_DETECT or DW_TIMA_DETECT), otherwise on scene, and for the
 * forecasting scene also on forecastCode. Both setDataJson and setAlgorithmResultType attempt the
 * parse, so whichever of the two runs second sees the other's value. scene and forecastCode have
 * plain Lombok setters that parse nothing, so they must already be set by then.
 */
package com.ixnodor.aops.metric.entity;

import com.ixnodor.aops.metric.common.BaseException;
import com.ixnodor.aops.metric.enums.AlgorithmEnum;
import com.ixnodor.aops.metric.enums.AlgorithmForecastEnum;
import com.ixnodor.aops.metric.enums.AlgorithmResultColumnEnum;
import com.ixnodor.aops.metric.enums.AlgorithmSceneEnum;
import com.ixnodor.aops.metric.model.AlgorithmThreshold;
import com.ixnodor.aops.metric.util.LocalStringUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

@Slf4j
@ToString
@Getter
@Setter
@EqualsAndHashCode
public class AlgorithmResult {
    /**
     * One mapper is shared by every instance, and every parse reads dataJson into a plain Map
     * rather than binding it to a bean.
     */
    @JsonIgnore
    private static final ObjectMapper objectMapper = new ObjectMapper();

    static {
        // Applied once when the class loads, before any setter can use the mapper; Map targets
        // never meet unknown properties, so this flag only matters for bean targets.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private String modelId;
    private String taskId;
    /**
     * Raw JSON object for a single result; setting it through setDataJson may also fill
     * algorithmThreshold as a side effect.
     */
    private String dataJson;
    private Long dataVersion;
    private Long algorithmResultTime;
    private int status;
    /**
     * Matched against AlgorithmEnum.TIMA_DETECT and DW_TIMA_DETECT; a match takes precedence over
     * scene when the column names are chosen.
     */
    private String algorithmResultType;
    /**
     * Derived from dataJson by the two custom setters and left null when no branch matches, for
     * example a forecasting scene whose forecastCode is neither FORECAST nor FIT.
     */
    private AlgorithmThreshold algorithmThreshold;
    /**
     * Compared with AlgorithmForecastEnum constant names via name(), so it must read exactly
     * FORECAST or FIT.
     */
    private String forecastCode;
    /**
     * Compared with AlgorithmSceneEnum value() for FORECASTING and ANOMALY_DETECTION, and only
     * consulted when algorithmResultType is not one of the TIMA types.
     */
    private String scene;

    /**
     * Stores the JSON first, then parses it with whatever type, scene and forecastCode are set at
     * that moment. Null or empty input parses nothing, and any existing algorithmThreshold is
     * overwritten without a check. Jackson errors surface as JsonProcessingException, while
     * missing keys, wrong value types or bad numbers escape as unchecked exceptions because
     * nothing here catches them.
     */
    public void setDataJson(String dataJson) throws JsonProcessingException {
        this.dataJson = dataJson;
        if (StringUtils.isNotEmpty(dataJson)) {
            // A null algorithmResultType makes both equals calls false, so control falls through
            // to the scene checks.
            if ((StringUtils.isNotEmpty(algorithmResultType) && AlgorithmEnum.TIMA_DETECT.getAlgorithmResultType().equals(algorithmResultType))
                    || AlgorithmEnum.DW_TIMA_DETECT.getAlgorithmResultType().equals(algorithmResultType)) {
                Map<String, Object> map = objectMapper.readValue(dataJson, Map.class);
                // All six TIMA entries are required, because toString is called on each value and
                // an absent key throws NullPointerException. ANOMALY passes through Double and
                // then intValue, so 1.0 becomes 1. DS must print as a whole number: 1000 gives
                // 1000L, while 1000.0 makes Long.valueOf throw NumberFormatException.
                algorithmThreshold = new AlgorithmThreshold(
                        Long.valueOf(map.get(AlgorithmResultColumnEnum.DS.getTimaDetectColumn()).toString()),
                        Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_UPPER.getTimaDetectColumn()).toString()),
                        Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_LOWER.getTimaDetectColumn()).toString()),
                        Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT.getTimaDetectColumn()).toString()),
                        Double.valueOf(map.get(AlgorithmResultColumnEnum.ANOMALY.getTimaDetectColumn()).toString()).intValue(),
                        Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE.getTimaDetectColumn()).toString()));
            } else if (StringUtils.isNotEmpty(scene) && scene.equals(AlgorithmSceneEnum.FORECASTING.value())) {
                // 根据传入的算法模型去找
                if (StringUtils.isNotEmpty(forecastCode) && forecastCode.equals(AlgorithmForecastEnum.FORECAST.name())) {
                    Map<String, Object> map = objectMapper.readValue(dataJson, Map.class);
                    // DS is cast straight to Double, so it must be a JSON decimal such as 1000.0,
                    // which Jackson reads as Double; an integer literal comes back as Integer and
                    // the cast throws ClassCastException. ANOMALY and VALUE may be absent and then
                    // stay null. A present ANOMALY goes through Integer.valueOf on its text, so 1
                    // parses but 1.0 throws NumberFormatException.
                    algorithmThreshold = new AlgorithmThreshold(
                            Long.valueOf(LocalStringUtil.subTimestamp((Double) map.get(AlgorithmResultColumnEnum.DS.getForecastColumn()))),
                            Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_UPPER.getForecastColumn()).toString()),
                            Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_LOWER.getForecastColumn()).toString()),
                            Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT.getForecastColumn()).toString()),
                            map.get(AlgorithmResultColumnEnum.ANOMALY.getForecastColumn()) == null ? null : Integer.valueOf(map.get(AlgorithmResultColumnEnum.ANOMALY.getForecastColumn()).toString()),
                            map.get(AlgorithmResultColumnEnum.VALUE.getForecastColumn()) == null ? null : Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE.getForecastColumn()).toString()));
                } else if (StringUtils.isNotEmpty(forecastCode) && forecastCode.equals(AlgorithmForecastEnum.FIT.name())) {
                    // Same shape as the FORECAST branch but with the fit column names, including
                    // the Double cast on DS and the direct Integer parse of ANOMALY.
                    Map<String, Object> map = objectMapper.readValue(dataJson, Map.class);
                    algorithmThreshold = new AlgorithmThreshold(
                            Long.valueOf(LocalStringUtil.subTimestamp((Double) map.get(AlgorithmResultColumnEnum.DS.getFitColumn()))),
                            Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_UPPER.getFitColumn()).toString()),
                            Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_LOWER.getFitColumn()).toString()),
                            Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT.getFitColumn()).toString()),
                            map.get(AlgorithmResultColumnEnum.ANOMALY.getFitColumn()) == null ? null : Integer.valueOf(map.get(AlgorithmResultColumnEnum.ANOMALY.getFitColumn()).toString()),
                            map.get(AlgorithmResultColumnEnum.VALUE.getFitColumn()) == null ? null : Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE.getFitColumn()).toString()));
                }
            } else if (StringUtils.isNotEmpty(scene) && scene.equals(AlgorithmSceneEnum.ANOMALY_DETECTION.value())) {
                Map<String, Object> map = objectMapper.readValue(dataJson, Map.class);
                // Uses the detection column names. ANOMALY is optional, but when present it passes
                // through Double first, so 0.0 becomes 0 and 1.0 becomes 1.
                algorithmThreshold = new AlgorithmThreshold(
                        Long.valueOf(LocalStringUtil.subTimestamp((Double) map.get(AlgorithmResultColumnEnum.DS.getDetectionColumn()))),
                        Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_UPPER.getDetectionColumn()).toString()),
                        Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_LOWER.getDetectionColumn()).toString()),
                        Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT.getDetectionColumn()).toString()),
                        map.get(AlgorithmResultColumnEnum.ANOMALY.getDetectionColumn()) == null ? null : Integer.valueOf((Double.valueOf(map.get(AlgorithmResultColumnEnum.ANOMALY.getDetectionColumn()).toString()).intValue())),
                        map.get(AlgorithmResultColumnEnum.VALUE.getDetectionColumn()) == null ? null : Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE.getDetectionColumn()).toString()));
            }
        }
    }

    /**
     * Stores the type, then parses dataJson only if it is non-empty and no threshold exists yet. A
     * threshold already built by setDataJson is therefore kept, even if the new type would select
     * other columns.
     */
    public void setAlgorithmResultType(String algorithmResultType) throws Exception {
        this.algorithmResultType = algorithmResultType;
        if (null == algorithmThreshold && StringUtils.isNotEmpty(dataJson)) {
            try {
                NumberFormat numberFormat = NumberFormat.getInstance();
                numberFormat.setGroupingUsed(false);

                // As in setDataJson, a TIMA type takes precedence over scene.
                if (StringUtils.isNotEmpty(algorithmResultType) && (AlgorithmEnum.TIMA_DETECT.getAlgorithmResultType().equals(this.algorithmResultType)
                        || AlgorithmEnum.DW_TIMA_DETECT.getAlgorithmResultType().equals(this.algorithmResultType))) {
                    Map<String, Object> map = objectMapper.readValue(dataJson, HashMap.class);
                    // Only the first four entries are required here. DS goes through
                    // String.valueOf, so a missing DS becomes the text null and Long.valueOf
                    // throws NumberFormatException, which is wrapped below.
                    algorithmThreshold = new AlgorithmThreshold(Long.valueOf(String.valueOf(map.get(AlgorithmResultColumnEnum.DS.getTimaDetectColumn()))),
                            Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_UPPER.getTimaDetectColumn()).toString()),
                            Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_LOWER.getTimaDetectColumn()).toString()),
                            Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT.getTimaDetectColumn()).toString()));
                    // ANOMALY and VALUE are set only when their keys exist; a key mapped to JSON
                    // null still reaches toString and throws.
                    if (map.containsKey(AlgorithmResultColumnEnum.ANOMALY.getTimaDetectColumn())) {
                        algorithmThreshold.setAnomaly(Double.valueOf(map.get(AlgorithmResultColumnEnum.ANOMALY.getTimaDetectColumn()).toString()).intValue());
                    }
                    if (map.containsKey(AlgorithmResultColumnEnum.VALUE.getTimaDetectColumn())) {
                        algorithmThreshold.setValue(Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE.getTimaDetectColumn()).toString()));
                    }
                } else if (StringUtils.isNotEmpty(scene) && scene.equals(AlgorithmSceneEnum.FORECASTING.value())) {
                    // 根据传入的算法模型去找
                    if (StringUtils.isNotEmpty(forecastCode) && forecastCode.equals(AlgorithmForecastEnum.FORECAST.name())) {
                        // The forecasting branches mirror setDataJson, including the Double cast
                        // on DS and the optional ANOMALY and VALUE entries.
                        Map<String, Object> map = objectMapper.readValue(dataJson, Map.class);
                        algorithmThreshold = new AlgorithmThreshold(
                                Long.valueOf(LocalStringUtil.subTimestamp((Double) map.get(AlgorithmResultColumnEnum.DS.getForecastColumn()))),
                                Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_UPPER.getForecastColumn()).toString()),
                                Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_LOWER.getForecastColumn()).toString()),
                                Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT.getForecastColumn()).toString()),
                                map.get(AlgorithmResultColumnEnum.ANOMALY.getForecastColumn()) == null ? null : Integer.valueOf(map.get(AlgorithmResultColumnEnum.ANOMALY.getForecastColumn()).toString()),
                                map.get(AlgorithmResultColumnEnum.VALUE.getForecastColumn()) == null ? null : Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE.getForecastColumn()).toString()));
                    } else if (StringUtils.isNotEmpty(forecastCode) && forecastCode.equals(AlgorithmForecastEnum.FIT.name())) {
                        Map<String, Object> map = objectMapper.readValue(dataJson, Map.class);
                        algorithmThreshold = new AlgorithmThreshold(Long.valueOf(LocalStringUtil.subTimestamp((Double) map.get(AlgorithmResultColumnEnum.DS.getFitColumn()))),
                                Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_UPPER.getFitColumn()).toString()),
                                Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_LOWER.getFitColumn()).toString()),
                                Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT.getFitColumn()).toString()),
                                map.get(AlgorithmResultColumnEnum.ANOMALY.getFitColumn()) == null ? null : Integer.valueOf(map.get(AlgorithmResultColumnEnum.ANOMALY.getFitColumn()).toString()),
                                map.get(AlgorithmResultColumnEnum.VALUE.getFitColumn()) == null ? null : Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE.getFitColumn()).toString()));
                    }
                } else if (StringUtils.isNotEmpty(scene) && scene.equals(AlgorithmSceneEnum.ANOMALY_DETECTION.value())) {
                    Map<String, Object> map = objectMapper.readValue(dataJson, Map.class);
                    // The detection branch also mirrors setDataJson, turning ANOMALY into an int
                    // through Double.
                    algorithmThreshold = new AlgorithmThreshold(Long.valueOf(LocalStringUtil.subTimestamp((Double) map.get(AlgorithmResultColumnEnum.DS.getDetectionColumn()))),
                            Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_UPPER.getDetectionColumn()).toString()),
                            Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_LOWER.getDetectionColumn()).toString()),
                            Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT.getDetectionColumn()).toString()),
                            map.get(AlgorithmResultColumnEnum.ANOMALY.getDetectionColumn()) == null ? null : Integer.valueOf((Double.valueOf(map.get(AlgorithmResultColumnEnum.ANOMALY.getDetectionColumn()).toString()).intValue())),
                            map.get(AlgorithmResultColumnEnum.VALUE.getDetectionColumn()) == null ? null : Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE.getDetectionColumn()).toString()));
                }
            } catch (Exception e) {
                // Checked and unchecked failures alike reach callers only as BaseException,
                // whereas setDataJson lets its exceptions through unchanged.
                throw new BaseException(e);
            }
        }
    }
}
