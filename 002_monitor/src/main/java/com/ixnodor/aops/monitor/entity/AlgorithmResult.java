/*
 * Holds one stored algorithm output record and builds an AlgorithmThreshold from its raw JSON row
 * as a side effect of two setters. setDataJson and setAlgorithmResultType both look at
 * algorithmResultType, scene and forecastCode to pick a column set: the TIMA-detect columns, or
 * the forecast, fit or detection columns. They then read a timestamp, upper and lower bounds, a
 * fitted value, and an anomaly flag and observed value from the parsed map. The parse runs only
 * inside those two setters, so scene and forecastCode must already be set when the later of the
 * two runs, or no threshold is built. The other members are plain accessors plus field-by-field
 * equality, hashing and text output.
 */
package com.ixnodor.aops.monitor.entity;

import com.ixnodor.aops.monitor.common.BaseException;
import com.ixnodor.aops.monitor.enums.AlgorithmEnum;
import com.ixnodor.aops.monitor.enums.AlgorithmForecastEnum;
import com.ixnodor.aops.monitor.enums.AlgorithmResultColumnEnum;
import com.ixnodor.aops.monitor.enums.AlgorithmSceneEnum;
import com.ixnodor.aops.monitor.model.AlgorithmThreshold;
import com.ixnodor.aops.monitor.util.LocalStringUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Mutable record in which algorithmThreshold is derived state. It can be replaced directly through
 * setAlgorithmThreshold or rebuilt by a later setDataJson call, and equals and hashCode include
 * it.
 */
public class AlgorithmResult {

    /**
     * One mapper is shared by all instances and is configured once in the static block below,
     * before any instance can parse; no setter changes its settings.
     */
    @JsonIgnore
    private static final ObjectMapper objectMapper = new ObjectMapper();

    static {
        // Makes the shared mapper ignore unknown JSON properties instead of failing on them.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private String modelId;

    private Long dataTime;

    private String taskId;

    /**
     * Raw JSON object for one result row, kept exactly as given; its parsed form is held in
     * algorithmThreshold.
     */
    private String dataJson;

    private Long dataVersion;

    private Long algorithmResultTime;

    /**
     * Primitive int, so it defaults to 0 and is never null; equals compares it with != and
     * hashCode adds it directly.
     */
    private int status;

    /**
     * A match with the result type of AlgorithmEnum.TIMA_DETECT or DW_TIMA_DETECT selects the
     * TIMA-detect columns and takes priority over scene.
     */
    private String algorithmResultType;

    /**
     * Matched by enum name against AlgorithmForecastEnum.FORECAST or FIT, and read only when scene
     * is the forecasting scene.
     */
    private String forecastCode;

    /**
     * Matched against the forecasting and anomaly-detection scene values to choose the column set
     * when the result type is not a TIMA-detect type.
     */
    private String scene;

    /**
     * Stays null until a parsing setter matches a branch or setAlgorithmThreshold is called.
     */
    private AlgorithmThreshold algorithmThreshold;

    /**
     * Stores the raw string first, so getDataJson returns it even if parsing then throws. Empty or
     * null input leaves algorithmThreshold untouched. Otherwise the branch chosen from the fields
     * set so far rebuilds the threshold and overwrites any earlier one. If no branch matches,
     * nothing is parsed and setAlgorithmResultType can still parse later. JSON syntax errors
     * surface as JsonProcessingException; missing keys or bad numbers throw unchecked exceptions.
     */
    public void setDataJson(String dataJson) throws JsonProcessingException {
        this.dataJson = dataJson;
        if (StringUtils.isNotEmpty(dataJson)) {
            // The TIMA-detect test runs first, so a matching result type wins even when scene is
            // also set. A null type compares unequal in both tests.
            if ((StringUtils.isNotEmpty(algorithmResultType) && AlgorithmEnum.TIMA_DETECT.getAlgorithmResultType()
                    .equals(algorithmResultType)) || (AlgorithmEnum.DW_TIMA_DETECT.getAlgorithmResultType().equals(algorithmResultType))) {
                // Jackson maps JSON integers to Integer or Long and fractional numbers to Double,
                // so each value is converted through its text form.
                Map<String, Object> map = objectMapper.readValue(dataJson, Map.class);
                // All six keys are required in this branch; a missing one makes toString throw
                // NullPointerException. The timestamp text must be an integer, so 1700000000000
                // parses but 1.7E12 does not. The anomaly flag goes through Double and is
                // truncated, so 1, 1.0 and 1.9 all give 1.
                this.algorithmThreshold = new AlgorithmThreshold(Long.valueOf(map.get(AlgorithmResultColumnEnum.DS.getTimaDetectColumn()).toString()),
                        Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_UPPER.getTimaDetectColumn()).toString()),
                        Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_LOWER.getTimaDetectColumn()).toString()),
                        Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT.getTimaDetectColumn()).toString()),
                        Double.valueOf(map.get(AlgorithmResultColumnEnum.ANOMALY.getTimaDetectColumn()).toString()).intValue(),
                        Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE.getTimaDetectColumn()).toString()));
            } else if (StringUtils.isNotEmpty(scene) && scene.equals(AlgorithmSceneEnum.FORECASTING.value())) {
                // A forecasting scene whose forecastCode is neither FORECAST nor FIT falls through
                // and leaves algorithmThreshold as it was.
                if (StringUtils.isNotEmpty(forecastCode) && forecastCode.equals(AlgorithmForecastEnum.FORECAST.name())) {
                    Map<String, Object> map = objectMapper.readValue(dataJson, Map.class);
                    // The timestamp must arrive as a JSON number with a fraction or exponent. An
                    // integral JSON number becomes Integer or Long, and the Double cast then
                    // throws ClassCastException. Anomaly and value may be absent or null and are
                    // then passed as null. A present anomaly must be integer text, so 1.0 raises
                    // NumberFormatException here.
                    this.algorithmThreshold = new AlgorithmThreshold(Long.valueOf(LocalStringUtil.subTimestamp((Double) map.get(AlgorithmResultColumnEnum.DS
                            .getForecastColumn()))),
                            Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_UPPER.getForecastColumn()).toString()),
                            Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_LOWER.getForecastColumn()).toString()),
                            Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT.getForecastColumn()).toString()),
                            (map.get(AlgorithmResultColumnEnum.ANOMALY.getForecastColumn()) == null ? null
                                    : Integer.valueOf(map.get(AlgorithmResultColumnEnum.ANOMALY.getForecastColumn()).toString())),
                            (map.get(AlgorithmResultColumnEnum.VALUE.getForecastColumn()) == null ? null
                                    : Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE.getForecastColumn()).toString())));
                } else if (StringUtils.isNotEmpty(forecastCode) && forecastCode.equals(AlgorithmForecastEnum.FIT.name())) {
                    // Same shape as the forecast branch but reads the fit column names; the Double
                    // cast on the timestamp and the integer-only anomaly parsing apply in the same
                    // way.
                    Map<String, Object> map = objectMapper.readValue(dataJson, Map.class);
                    this.algorithmThreshold = new AlgorithmThreshold(Long.valueOf(LocalStringUtil.subTimestamp((Double) map.get(AlgorithmResultColumnEnum.DS
                            .getFitColumn()))),
                            Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_UPPER.getFitColumn()).toString()),
                            Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_LOWER.getFitColumn()).toString()),
                            Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT.getFitColumn()).toString()),
                            (map.get(AlgorithmResultColumnEnum.ANOMALY.getFitColumn()) == null ? null
                                    : Integer.valueOf(map.get(AlgorithmResultColumnEnum.ANOMALY.getFitColumn()).toString())),
                            (map.get(AlgorithmResultColumnEnum.VALUE.getFitColumn()) == null ? null
                                    : Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE.getFitColumn()).toString())));
                }
            } else if (StringUtils.isNotEmpty(scene) && scene.equals(AlgorithmSceneEnum.ANOMALY_DETECTION.value())) {
                // The detection branch accepts an anomaly written as 1 or 1.0 because it converts
                // through Double and then intValue, unlike the forecast and fit branches. Anomaly
                // and value stay optional.
                Map<String, Object> map = objectMapper.readValue(dataJson, Map.class);
                this.algorithmThreshold = new AlgorithmThreshold(Long.valueOf(LocalStringUtil.subTimestamp((Double) map.get(AlgorithmResultColumnEnum.DS
                        .getDetectionColumn()))),
                        Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_UPPER.getDetectionColumn()).toString()),
                        Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_LOWER.getDetectionColumn()).toString()),
                        Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT.getDetectionColumn()).toString()),
                        (map.get(AlgorithmResultColumnEnum.ANOMALY.getDetectionColumn()) == null ? null
                                : Integer.valueOf(Double.valueOf(map.get(AlgorithmResultColumnEnum.ANOMALY.getDetectionColumn()).toString()).intValue())),
                        (map.get(AlgorithmResultColumnEnum.VALUE.getDetectionColumn()) == null ? null
                                : Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE.getDetectionColumn()).toString())));
            }
        }
    }

    /**
     * Stores the type, then parses dataJson with the same branch choice as setDataJson, but only
     * when no threshold exists yet and dataJson is non-empty. This covers the order in which
     * dataJson was assigned before the type. An existing threshold is never replaced here, so
     * changing the type after a parse does not parse again. Every failure, checked or unchecked,
     * is rethrown wrapped in BaseException.
     */
    public void setAlgorithmResultType(String algorithmResultType) throws Exception {
        this.algorithmResultType = algorithmResultType;
        try {
            // Skips parsing when setDataJson or setAlgorithmThreshold has already supplied a
            // threshold, or when there is no JSON to read.
            if (null == this.algorithmThreshold && StringUtils.isNotEmpty(dataJson)) {
                NumberFormat numberFormat = NumberFormat.getInstance();
                numberFormat.setGroupingUsed(false);
                if (StringUtils.isNotEmpty(algorithmResultType) && (AlgorithmEnum.TIMA_DETECT.getAlgorithmResultType().equals(this.algorithmResultType)
                        || AlgorithmEnum.DW_TIMA_DETECT.getAlgorithmResultType().equals(this.algorithmResultType))) {
                    Map<String, Object> map = objectMapper.readValue(dataJson, HashMap.class);
                    // The timestamp goes through String.valueOf, so a missing key gives the text
                    // null and Long.valueOf throws NumberFormatException. Only the four-argument
                    // constructor is used here; anomaly and value are set by the optional steps
                    // below.
                    this.algorithmThreshold = new AlgorithmThreshold(Long.valueOf(String.valueOf(map.get(AlgorithmResultColumnEnum.DS.getTimaDetectColumn()))),
                            Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_UPPER.getTimaDetectColumn()).toString()),
                            Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_LOWER.getTimaDetectColumn()).toString()),
                            Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT.getTimaDetectColumn()).toString()));
                    // Anomaly and value are optional in this path, and an absent key leaves
                    // whatever the four-argument constructor set. A key present with a JSON null
                    // still reaches toString and throws, and the error is then wrapped in
                    // BaseException.
                    if (map.containsKey(AlgorithmResultColumnEnum.ANOMALY.getTimaDetectColumn())) {
                        // Truncates through Double, so an anomaly of 1.0 becomes 1.
                        this.algorithmThreshold.setAnomaly(Double.valueOf(map.get(AlgorithmResultColumnEnum.ANOMALY.getTimaDetectColumn()).toString()).intValue());
                    }
                    if (map.containsKey(AlgorithmResultColumnEnum.VALUE.getTimaDetectColumn())) {
                        this.algorithmThreshold.setValue(Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE.getTimaDetectColumn()).toString()));
                    }
                } else if (StringUtils.isNotEmpty(scene) && scene.equals(AlgorithmSceneEnum.FORECASTING.value())) {
                    // The forecast, fit and detection branches repeat those in setDataJson, so any
                    // change to column handling has to be made in both methods.
                    if (StringUtils.isNotEmpty(forecastCode) && forecastCode.equals(AlgorithmForecastEnum.FORECAST.name())) {
                        Map<String, Object> map = objectMapper.readValue(dataJson, Map.class);
                        this.algorithmThreshold = new AlgorithmThreshold(Long.valueOf(LocalStringUtil.subTimestamp((Double) map.get(AlgorithmResultColumnEnum.DS
                                .getForecastColumn()))),
                                Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_UPPER.getForecastColumn()).toString()),
                                Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_LOWER.getForecastColumn()).toString()),
                                Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT.getForecastColumn()).toString()),
                                (map.get(AlgorithmResultColumnEnum.ANOMALY.getForecastColumn()) == null ? null
                                        : Integer.valueOf(map.get(AlgorithmResultColumnEnum.ANOMALY.getForecastColumn()).toString())),
                                (map.get(AlgorithmResultColumnEnum.VALUE.getForecastColumn()) == null ? null
                                        : Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE.getForecastColumn()).toString())));
                    } else if (StringUtils.isNotEmpty(forecastCode) && forecastCode.equals(AlgorithmForecastEnum.FIT.name())) {
                        Map<String, Object> map = objectMapper.readValue(dataJson, Map.class);
                        this.algorithmThreshold = new AlgorithmThreshold(Long.valueOf(LocalStringUtil.subTimestamp((Double) map.get(AlgorithmResultColumnEnum.DS.getFitColumn()))),
                                Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_UPPER.getFitColumn()).toString()),
                                Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_LOWER.getFitColumn()).toString()),
                                Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT.getFitColumn()).toString()),
                                (map.get(AlgorithmResultColumnEnum.ANOMALY.getFitColumn()) == null ? null
                                        : Integer.valueOf(map.get(AlgorithmResultColumnEnum.ANOMALY.getFitColumn()).toString())),
                                (map.get(AlgorithmResultColumnEnum.VALUE.getFitColumn()) == null ? null
                                        : Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE.getFitColumn()).toString())));
                    }
                } else if (StringUtils.isNotEmpty(scene) && scene.equals(AlgorithmSceneEnum.ANOMALY_DETECTION.value())) {
                    Map<String, Object> map = objectMapper.readValue(dataJson, Map.class);
                    this.algorithmThreshold = new AlgorithmThreshold(Long.valueOf(LocalStringUtil.subTimestamp((Double) map.get(AlgorithmResultColumnEnum.DS.getDetectionColumn()))),
                            Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_UPPER.getDetectionColumn()).toString()),
                            Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT_LOWER.getDetectionColumn()).toString()),
                            Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE_YHAT.getDetectionColumn()).toString()),
                            (map.get(AlgorithmResultColumnEnum.ANOMALY.getDetectionColumn()) == null ? null
                                    : Integer.valueOf(Double.valueOf(map.get(AlgorithmResultColumnEnum.ANOMALY.getDetectionColumn()).toString()).intValue())),
                            (map.get(AlgorithmResultColumnEnum.VALUE.getDetectionColumn()) == null ? null
                                    : Double.valueOf(map.get(AlgorithmResultColumnEnum.VALUE.getDetectionColumn()).toString())));
                }
            }
        } catch (Exception e) {
            // Wraps the JsonProcessingException from readValue and any runtime error from missing
            // keys or bad casts. The new type was stored before the failure and stays set.
            throw new BaseException(e);
        }
    }

    public String getModelId() {
        return this.modelId;
    }

    public Long getDataTime() {
        return this.dataTime;
    }

    public String getTaskId() {
        return this.taskId;
    }

    public String getDataJson() {
        return this.dataJson;
    }

    public Long getDataVersion() {
        return this.dataVersion;
    }

    public Long getAlgorithmResultTime() {
        return this.algorithmResultTime;
    }

    public int getStatus() {
        return this.status;
    }

    public String getAlgorithmResultType() {
        return this.algorithmResultType;
    }

    public String getForecastCode() {
        return this.forecastCode;
    }

    public String getScene() {
        return this.scene;
    }

    public AlgorithmThreshold getAlgorithmThreshold() {
        return this.algorithmThreshold;
    }

    public void setModelId(final String modelId) {
        this.modelId = modelId;
    }

    public void setDataTime(final Long dataTime) {
        this.dataTime = dataTime;
    }

    public void setTaskId(final String taskId) {
        this.taskId = taskId;
    }

    public void setDataVersion(final Long dataVersion) {
        this.dataVersion = dataVersion;
    }

    public void setAlgorithmResultTime(final Long algorithmResultTime) {
        this.algorithmResultTime = algorithmResultTime;
    }

    public void setStatus(final int status) {
        this.status = status;
    }

    public void setForecastCode(final String forecastCode) {
        this.forecastCode = forecastCode;
    }

    public void setScene(final String scene) {
        this.scene = scene;
    }

    /**
     * Once this sets a non-null threshold, setAlgorithmResultType no longer parses dataJson, but
     * setDataJson still overwrites the threshold when one of its branches matches.
     */
    public void setAlgorithmThreshold(final AlgorithmThreshold algorithmThreshold) {
        this.algorithmThreshold = algorithmThreshold;
    }

    /**
     * Compares all eleven fields, including the derived threshold, so two records with identical
     * JSON can differ when only one has been parsed. canEqual is called on the other object, so a
     * subclass that overrides it can refuse equality with a plain instance in both directions.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AlgorithmResult)) {
            return false;
        }
        final AlgorithmResult other = (AlgorithmResult) o;
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$modelId = this.getModelId();
        final Object other$modelId = other.getModelId();
        if (this$modelId == null ? other$modelId != null : !this$modelId.equals(other$modelId)) {
            return false;
        }
        final Object this$dataTime = this.getDataTime();
        final Object other$dataTime = other.getDataTime();
        if (this$dataTime == null ? other$dataTime != null : !this$dataTime.equals(other$dataTime)) {
            return false;
        }
        final Object this$taskId = this.getTaskId();
        final Object other$taskId = other.getTaskId();
        if (this$taskId == null ? other$taskId != null : !this$taskId.equals(other$taskId)) {
            return false;
        }
        final Object this$dataJson = this.getDataJson();
        final Object other$dataJson = other.getDataJson();
        if (this$dataJson == null ? other$dataJson != null : !this$dataJson.equals(other$dataJson)) {
            return false;
        }
        final Object this$dataVersion = this.getDataVersion();
        final Object other$dataVersion = other.getDataVersion();
        if (this$dataVersion == null ? other$dataVersion != null : !this$dataVersion.equals(other$dataVersion)) {
            return false;
        }
        final Object this$algorithmResultTime = this.getAlgorithmResultTime();
        final Object other$algorithmResultTime = other.getAlgorithmResultTime();
        if (this$algorithmResultTime == null ? other$algorithmResultTime != null : !this$algorithmResultTime.equals(other$algorithmResultTime)) {
            return false;
        }
        // status is a primitive, so it is compared by value with no null handling.
        if (this.getStatus() != other.getStatus()) {
            return false;
        }
        final Object this$algorithmResultType = this.getAlgorithmResultType();
        final Object other$algorithmResultType = other.getAlgorithmResultType();
        if (this$algorithmResultType == null ? other$algorithmResultType != null : !this$algorithmResultType.equals(other$algorithmResultType)) {
            return false;
        }
        final Object this$forecastCode = this.getForecastCode();
        final Object other$forecastCode = other.getForecastCode();
        if (this$forecastCode == null ? other$forecastCode != null : !this$forecastCode.equals(other$forecastCode)) {
            return false;
        }
        final Object this$scene = this.getScene();
        final Object other$scene = other.getScene();
        if (this$scene == null ? other$scene != null : !this$scene.equals(other$scene)) {
            return false;
        }
        final Object this$algorithmThreshold = this.getAlgorithmThreshold();
        final Object other$algorithmThreshold = other.getAlgorithmThreshold();
        if (this$algorithmThreshold == null ? other$algorithmThreshold != null : !this$algorithmThreshold.equals(other$algorithmThreshold)) {
            return false;
        }
        return true;
    }

    /**
     * A subclass that adds state overrides this so that equals is false both ways between it and
     * this class.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof AlgorithmResult;
    }

    /**
     * Folds the same eleven fields as equals into a base-59 polynomial, so equal records hash
     * alike. A null field contributes 43; for example, with modelId null the first step gives 1 *
     * 59 + 43 = 102. status is added as its raw int value, and int overflow simply wraps.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $modelId = this.getModelId();
        result = result * PRIME + ($modelId == null ? 43 : $modelId.hashCode());
        final Object $dataTime = this.getDataTime();
        result = result * PRIME + ($dataTime == null ? 43 : $dataTime.hashCode());
        final Object $taskId = this.getTaskId();
        result = result * PRIME + ($taskId == null ? 43 : $taskId.hashCode());
        final Object $dataJson = this.getDataJson();
        result = result * PRIME + ($dataJson == null ? 43 : $dataJson.hashCode());
        final Object $dataVersion = this.getDataVersion();
        result = result * PRIME + ($dataVersion == null ? 43 : $dataVersion.hashCode());
        final Object $algorithmResultTime = this.getAlgorithmResultTime();
        result = result * PRIME + ($algorithmResultTime == null ? 43 : $algorithmResultTime.hashCode());
        result = result * PRIME + this.getStatus();
        final Object $algorithmResultType = this.getAlgorithmResultType();
        result = result * PRIME + ($algorithmResultType == null ? 43 : $algorithmResultType.hashCode());
        final Object $forecastCode = this.getForecastCode();
        result = result * PRIME + ($forecastCode == null ? 43 : $forecastCode.hashCode());
        final Object $scene = this.getScene();
        result = result * PRIME + ($scene == null ? 43 : $scene.hashCode());
        final Object $algorithmThreshold = this.getAlgorithmThreshold();
        result = result * PRIME + ($algorithmThreshold == null ? 43 : $algorithmThreshold.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Includes the full dataJson text and the threshold's own string form, so the output grows
        // with the JSON. Unset fields print as null through string concatenation.
        return "AlgorithmResult(modelId=" + this.getModelId() + ", dataTime=" + this.getDataTime() + ", taskId=" + this.getTaskId() + ", dataJson=" + this
                .getDataJson() + ", dataVersion=" + this.getDataVersion() + ", algorithmResultTime=" + this.getAlgorithmResultTime() + ", status=" + this.getStatus()
                + ", algorithmResultType=" + this.getAlgorithmResultType() + ", forecastCode=" + this.getForecastCode() + ", scene=" + this.getScene()
                + ", algorithmThreshold=" + this.getAlgorithmThreshold() + ")";
    }

}
