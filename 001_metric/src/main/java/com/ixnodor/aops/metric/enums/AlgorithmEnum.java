/*
 * Describes each supported algorithm by a lookup value, a display name, a doia name, a result type
 * and an English name, and gives each constant its own replenishMetricGraph and
 * getAlgorithmStartTime. replenishMetricGraph walks the metric trend in order and emits one
 * MetricGraph per point, copying up, yhat and down from a matching algorithm result and setting
 * anomaly to 1 when the CompareRuleEnum reports the current value outside them. Constants differ
 * in how a result is matched to a point: by aligned time, by exact time, or one shared threshold.
 * Static lookups resolve a constant by value or English name, returning null when none match.
 */
package com.ixnodor.aops.metric.enums;

import com.ixnodor.aops.metric.entity.AlgorithmResult;
import com.ixnodor.aops.metric.entity.OriginalMetricMetadata;
import com.ixnodor.aops.metric.enums.monitorrule.CompareRuleEnum;
import com.ixnodor.aops.metric.model.AlgorithmThreshold;
import com.ixnodor.aops.metric.model.MetricGraph;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 算法名称枚举类
 * AUTO VALUE DETECT  自动阀值，算法类型是:alg_auto
 * BASELINE                 动态基线，结果类型是:baselinelist
 */
public enum AlgorithmEnum {

    /**
     * Matches results by timestamp and keeps the later of any results that share one, so duplicate
     * times never cause an exception here.
     */
    BASELINE("BASELINE", "动态基线", "Dynamic Baseline Forecast", "baselinelist", "Dynamic Baseline Forecast"){
        // Points without a matching result keep only time and current value; the bound and anomaly
        // setters are not called for them.
        @Override
        public List<MetricGraph> replenishMetricGraph(List<OriginalMetricMetadata> metricTrend,
                                                      List<AlgorithmResult> previewThresholds,
                                                      CompareRuleEnum compareRuleEnum, int metricType, long metricIntervalMs) {
            List<MetricGraph> result = Lists.newArrayList();
            Map<Long, AlgorithmThreshold> timeAlgorithmThresholdMap = Maps.newHashMap();
            // A null or empty result list leaves the map empty, which skips every lookup below.
            if (CollectionUtils.isNotEmpty(previewThresholds)) {
                timeAlgorithmThresholdMap = previewThresholds.stream()
                        .collect(Collectors.toMap(AlgorithmResult::getAlgorithmResultTime, AlgorithmResult::getAlgorithmThreshold, (value1, value2) -> value2));
            }
            // A copy is needed because the lambda below may only capture effectively final locals,
            // and the map variable is reassigned above.
            Map<Long, AlgorithmThreshold> finalTimeAlgorithmThresholdMap = timeAlgorithmThresholdMap;
            metricTrend.forEach(m -> {
                MetricGraph metricGraph = new MetricGraph();
                metricGraph.setTime(m.getMetricTime());
                metricGraph.setCurrentValue(m.getMetricValue());
                if (MapUtils.isNotEmpty(finalTimeAlgorithmThresholdMap)) {

                    //原始指标的时间要对齐到间隔的整点，再去查算法结果
                    long metricTime = m.getMetricTime();
                    // Original metrics are floored to the interval start before lookup: with
                    // metricIntervalMs 60000, a point at 125000 ms finds the result stamped 120000
                    // ms. metricIntervalMs must be non-zero on this path since it is a divisor;
                    // other metric types use their exact time.
                    if (MetricTypeEnum.ORIGINAL_METRIC.getValue() == metricType) {
                        metricTime = (metricTime / metricIntervalMs) * metricIntervalMs;
                    }

                    AlgorithmThreshold algorithmThreshold = finalTimeAlgorithmThresholdMap.get(metricTime);
                    if (null != algorithmThreshold) {
                        metricGraph.setUp(algorithmThreshold.getUp());
                        metricGraph.setYhat(algorithmThreshold.getYhat());
                        metricGraph.setDown(algorithmThreshold.getDown());
                        // Defaults to 0 so every point that has bounds carries a flag, flipped to
                        // 1 only when the compare rule reports a break.
                        metricGraph.setAnomaly(0);
                        if (compareRuleEnum.compareAlgorithmValue(metricGraph.getCurrentValue(),
                                metricGraph.getUp(), metricGraph.getDown())) {
                            metricGraph.setAnomaly(1);
                        }
                    }
                }
                result.add(metricGraph);
            });
            return result;
        }

        // Requests start exactly at the caller's start time; a null startTime throws on unboxing,
        // as it does for every constant.
        @Override
        public long getAlgorithmStartTime(Long startTime) {
            return startTime;
        }
    },
    /**
     * Ignores result times and applies one threshold, that of the last element in the list, to
     * every trend point, so list order decides which threshold is shown.
     */
    VALVE("AUTO VALUE DETECT", "自动阈值", "alg_auto", "linelist", "Auto Value Detect") {
        @Override
        public List<MetricGraph> replenishMetricGraph(List<OriginalMetricMetadata> metricTrend,
                                                      List<AlgorithmResult> previewThresholds,
                                                      CompareRuleEnum compareRuleEnum, int metricType, long metricIntervalMs) {
            List<MetricGraph> result = Lists.newArrayList();
            AlgorithmThreshold algorithmThreshold = null;
            if (CollectionUtils.isNotEmpty(previewThresholds)) {
                // A null or empty result list leaves the threshold null, so every point then
                // carries only time and current value.
                algorithmThreshold = previewThresholds.get(previewThresholds.size() - 1).getAlgorithmThreshold();
            }
            AlgorithmThreshold finalAlgorithmThreshold = algorithmThreshold;
            metricTrend.forEach(m -> {
                MetricGraph metricGraph = new MetricGraph();
                metricGraph.setTime(m.getMetricTime());
                metricGraph.setCurrentValue(m.getMetricValue());
                if (null != finalAlgorithmThreshold) {
                    metricGraph.setUp(finalAlgorithmThreshold.getUp());
                    metricGraph.setYhat(finalAlgorithmThreshold.getYhat());
                    metricGraph.setDown(finalAlgorithmThreshold.getDown());
                    metricGraph.setAnomaly(0);
                    if (compareRuleEnum.compareAlgorithmValue(metricGraph.getCurrentValue(),
                            metricGraph.getUp(), metricGraph.getDown())) {
                        metricGraph.setAnomaly(1);
                    }
                }
                result.add(metricGraph);
            });
            return result;
        }

        // Starts one day before the caller's time: a start of 1000000000 ms becomes 913600000 ms.
        @Override
        public long getAlgorithmStartTime(Long startTime) {
            return startTime - TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
        }
    },

    /**
     * Has no graph logic: replenishMetricGraph returns null rather than an empty list, so callers
     * must handle null; its start time is passed through unchanged.
     */
    PATTERN_FOR_HEALTH("PATTERN_FOR_HEALTH", "自动选择", "", "", "pattern_for_health") {
        @Override
        public List<MetricGraph> replenishMetricGraph(List<OriginalMetricMetadata> metricTrend, List<AlgorithmResult> previewThresholds,
                                                      CompareRuleEnum compareRuleEnum, int metricType, long metricIntervalMs) {
            return null;
        }

        @Override
        public long getAlgorithmStartTime(Long startTime) {
            return startTime;
        }
    },

    /**
     * Same shape as BASELINE but looks results up at each point's exact time with no interval
     * alignment. This toMap has no merge function, so two results with the same time throw
     * IllegalStateException.
     */
    TIMA_DETECT("Tima Detect","Tima Detect","Tima Detect","tima_detect","Tima Detect"){
        @Override
        public List<MetricGraph> replenishMetricGraph(List<OriginalMetricMetadata> metricTrend, List<AlgorithmResult> previewThresholds, CompareRuleEnum compareRuleEnum, int metricType, long metricIntervalMs) {
            List<MetricGraph> result = Lists.newArrayList();
            Map<Long, AlgorithmThreshold> timeAlgorithmThresholdMap = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(previewThresholds)) {
                timeAlgorithmThresholdMap = previewThresholds.stream()
                        .collect(Collectors.toMap(AlgorithmResult::getAlgorithmResultTime, AlgorithmResult::getAlgorithmThreshold));
            }
            Map<Long, AlgorithmThreshold> finalTimeAlgorithmThresholdMap = timeAlgorithmThresholdMap;
            metricTrend.forEach(m -> {
                MetricGraph metricGraph = new MetricGraph();
                metricGraph.setTime(m.getMetricTime());
                metricGraph.setCurrentValue(m.getMetricValue());
                if (MapUtils.isNotEmpty(finalTimeAlgorithmThresholdMap)) {
                    AlgorithmThreshold algorithmThreshold = finalTimeAlgorithmThresholdMap.get(m.getMetricTime());
                    if (null != algorithmThreshold) {
                        metricGraph.setUp(algorithmThreshold.getUp());
                        metricGraph.setYhat(algorithmThreshold.getYhat());
                        metricGraph.setDown(algorithmThreshold.getDown());
                        metricGraph.setAnomaly(0);
                        if (compareRuleEnum.compareAlgorithmValue(metricGraph.getCurrentValue(),
                                metricGraph.getUp(), metricGraph.getDown())) {
                            metricGraph.setAnomaly(1);
                        }
                    }
                }
                result.add(metricGraph);
            });
            return result;
        }
        @Override
        public long getAlgorithmStartTime(Long startTime) {
            return startTime;
        }
    },

    /**
     * Builds graphs exactly as TIMA_DETECT does, including the exact-time lookup and the exception
     * on duplicate result times; isStreamAlgorithmJudge treats both alike.
     */
    DW_TIMA_DETECT("DW Tima Detect","DW Tima Detect","DW Tima Detect","dw_tima_detect","DW Tima Detect"){
        @Override
        public List<MetricGraph> replenishMetricGraph(List<OriginalMetricMetadata> metricTrend, List<AlgorithmResult> previewThresholds, CompareRuleEnum compareRuleEnum, int metricType, long metricIntervalMs) {
            List<MetricGraph> result = Lists.newArrayList();
            Map<Long, AlgorithmThreshold> timeAlgorithmThresholdMap = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(previewThresholds)) {
                timeAlgorithmThresholdMap = previewThresholds.stream()
                        .collect(Collectors.toMap(AlgorithmResult::getAlgorithmResultTime, AlgorithmResult::getAlgorithmThreshold));
            }
            Map<Long, AlgorithmThreshold> finalTimeAlgorithmThresholdMap = timeAlgorithmThresholdMap;
            metricTrend.forEach(m -> {
                MetricGraph metricGraph = new MetricGraph();
                metricGraph.setTime(m.getMetricTime());
                metricGraph.setCurrentValue(m.getMetricValue());
                if (MapUtils.isNotEmpty(finalTimeAlgorithmThresholdMap)) {
                    AlgorithmThreshold algorithmThreshold = finalTimeAlgorithmThresholdMap.get(m.getMetricTime());
                    if (null != algorithmThreshold) {
                        metricGraph.setUp(algorithmThreshold.getUp());
                        metricGraph.setYhat(algorithmThreshold.getYhat());
                        metricGraph.setDown(algorithmThreshold.getDown());
                        metricGraph.setAnomaly(0);
                        if (compareRuleEnum.compareAlgorithmValue(metricGraph.getCurrentValue(),
                                metricGraph.getUp(), metricGraph.getDown())) {
                            metricGraph.setAnomaly(1);
                        }
                    }
                }
                result.add(metricGraph);
        });
            return result;
        }

        @Override
        public long getAlgorithmStartTime(Long startTime) {
            return startTime;
        }
    };

    /**
     * Lookup key for getAlgorithmEnum, e.g. AUTO VALUE DETECT for VALVE, so it may differ from the
     * constant name.
     */
    private String value;
    private String algorithmName;
    /**
     * Read through getDoiaAlgorithmName; for VALVE it holds alg_auto, while BASELINE holds the
     * same text as its English name.
     */
    private String doiaAlgorithmName;
    /**
     * Result type tag, e.g. baselinelist for BASELINE and linelist for VALVE, read through
     * getAlgorithmResultType.
     */
    private String algorithmResultType;
    /**
     * Key for getAlgorithmEnumByAlgorithmEnglishName and isStreamAlgorithmJudge; BASELINE's is
     * Dynamic Baseline Forecast, not its value BASELINE.
     */
    private String algorithmEnglishName;

    /**
     * view 需要的结果
     */
    public abstract List<MetricGraph> replenishMetricGraph(List<OriginalMetricMetadata> metricTrend,
                                                           List<AlgorithmResult> previewThresholds,
                                                           CompareRuleEnum compareRuleEnum, int metricType,long metricIntervalMs);

    /**
     * 不同的算法请求的开始时间不一样
     */
    public abstract long getAlgorithmStartTime(Long startTime);


    AlgorithmEnum(String value, String algorithmName, String doiaAlgorithmName,
                  String algorithmResultType, String algorithmEnglishName) {
        this.value = value;
        this.algorithmName = algorithmName;
        this.doiaAlgorithmName = doiaAlgorithmName;
        this.algorithmResultType = algorithmResultType;
        this.algorithmEnglishName = algorithmEnglishName;
    }

    public String getValue() {
        return value;
    }

    public String getDoiaAlgorithmName() {
        return doiaAlgorithmName;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    public String getAlgorithmEnglishName() {
        return algorithmEnglishName;
    }

    /**
     * Scans all five constants with an exact, case-sensitive match on value; a null or unknown
     * value returns null rather than throwing.
     */
    public static AlgorithmEnum getAlgorithmEnum(String value) {
        for (AlgorithmEnum algorithmEnum : values()) {
            if (algorithmEnum.getValue().equals(value)) {
                return algorithmEnum;
            }
        }
        return null;
    }

    /**
     * Same scan keyed by English name: pattern_for_health resolves to PATTERN_FOR_HEALTH, while a
     * differently cased or unknown name returns null.
     */
    public static AlgorithmEnum getAlgorithmEnumByAlgorithmEnglishName(String algorithmEnglishName) {
        for (AlgorithmEnum algorithmEnum : values()) {
            if (algorithmEnum.getAlgorithmEnglishName().equals(algorithmEnglishName)) {
                return algorithmEnum;
            }
        }
        return null;
    }

    //判断是否流式算法
    public static boolean isStreamAlgorithmJudge(String algorithmEnglishName){
        // Only the two Tima constants qualify; the constant's name is the receiver of equals, so a
        // null argument yields false.
        return TIMA_DETECT.getAlgorithmEnglishName().equals(algorithmEnglishName) ||
                DW_TIMA_DETECT.getAlgorithmEnglishName().equals(algorithmEnglishName);
    }
    //算法类型
    public String getAlgorithmResultType() {
        return algorithmResultType;
    }
}
