/*
 * Turns algorithm output into chart points and adjusts query windows for each algorithm kind. Each
 * constant carries its identifiers and implements replenishMetricGraph, which pairs metric samples
 * with thresholds (up, yhat, down). A point is flagged as anomalous when the given compare rule
 * reports the value against those bounds, and BASELINE also appends forecast points beyond the
 * last sample. getAlgorithmStartTime and getAlgorithmEndTime shift the requested window per kind.
 * getAlgorithmEnum and getAlgorithmEnumByAlgorithmEnglishName find a constant by one of its fields
 * and return null when none matches.
 */
package com.ixnodor.aops.monitor.enums;

import com.ixnodor.aops.monitor.common.MonitorBeanFactory;
import com.ixnodor.aops.monitor.configuration.DoiaConfig;
import com.ixnodor.aops.monitor.entity.AlgorithmResult;
import com.ixnodor.aops.monitor.entity.OriginalMetricMetadata;
import com.ixnodor.aops.monitor.enums.monitorrule.CompareRuleEnum;
import com.ixnodor.aops.monitor.model.AlgorithmThreshold;
import com.ixnodor.aops.monitor.model.MetricGraph;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public enum AlgorithmEnum {
    /**
     * 动态基线
     */
    BASELINE("BASELINE", "动态基线", "alg_baseline", "baselinelist", "Dynamic Baseline Forecast") {
        // Thresholds are looked up by time in a map where a later result overwrites an earlier one
        // with the same time. Samples without a matching threshold are still added, with only time
        // and current value set and the bounds and anomaly flag left unset.
        @Override
        public List<MetricGraph> replenishMetricGraph(List<OriginalMetricMetadata> metricTrend,
                                                      List<AlgorithmResult> previewThresholds, CompareRuleEnum compareRuleEnum, int metricType, long metricIntervalMs) {
            List<MetricGraph> result = Lists.newArrayList();
            Map<Long, AlgorithmThreshold> timeAlgorithmThresholdMap = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(previewThresholds)) {
                timeAlgorithmThresholdMap = previewThresholds.stream().collect(
                        Collectors.toMap(AlgorithmResult::getAlgorithmResultTime, AlgorithmResult::getAlgorithmThreshold, (v1, v2) -> v2));
            }
            Map<Long, AlgorithmThreshold> finalTimeAlgorithmThresholdMap = timeAlgorithmThresholdMap;
            Long maxTime = 0L;
            for(OriginalMetricMetadata m : metricTrend) {
                MetricGraph metricGraph = new MetricGraph();
                metricGraph.setTime(m.getMetricTime());
                metricGraph.setCurrentValue(m.getMetricValue());
                if (MapUtils.isNotEmpty(finalTimeAlgorithmThresholdMap)) {
                    long metricTime = m.getMetricTime();
                    // Original metrics are aligned down to the interval grid before lookup: with
                    // metricIntervalMs 60000, a sample at 125000 ms looks up 120000.
                    // metricIntervalMs must be nonzero here because it is the divisor.
                    if (MetricTypeEnum.ORIGINAL_METRIC.getValue() == metricType) {
                        metricTime = (metricTime/metricIntervalMs)*metricIntervalMs;
                    }
                    AlgorithmThreshold algorithmThreshold = finalTimeAlgorithmThresholdMap.get(metricTime);
                    if (null != algorithmThreshold) {
                        metricGraph.setUp(algorithmThreshold.getUp());
                        metricGraph.setYhat(algorithmThreshold.getYhat());
                        metricGraph.setDown(algorithmThreshold.getDown());
                        // The flag is set to 0 first so that a matched point carries 0 or 1, with
                        // 1 only when the compare rule returns true for the value against up and
                        // down.
                        metricGraph.setAnomaly(0);
                        if (compareRuleEnum.compareAlgorithmValue(metricGraph.getCurrentValue(), metricGraph.getUp(),
                                metricGraph.getDown())) {
                            metricGraph.setAnomaly(1);
                        }
                    }
                }
                result.add(metricGraph);
                // Tracks the latest raw sample time, not the aligned one, as the cut-off for the
                // appended prediction points.
                if(m.getMetricTime() > maxTime){
                    maxTime = m.getMetricTime();
                }
            }

            // 追加晚于最新指标时间的预测点
            if(CollectionUtils.isNotEmpty(previewThresholds)&&CollectionUtils.isNotEmpty(metricTrend)){
                // Points are appended in previewThresholds order with bounds and baseline but no
                // current value or anomaly flag; none are added when either list is empty.
                Long finalMaxTime = maxTime;
                previewThresholds.stream().forEach(x -> {
                    if(x.getAlgorithmResultTime() > finalMaxTime){
                        MetricGraph metricGraph = new MetricGraph();
                        metricGraph.setTime(x.getAlgorithmResultTime());
                        metricGraph.setUp(x.getAlgorithmThreshold().getUp());
                        metricGraph.setYhat(x.getAlgorithmThreshold().getYhat());
                        metricGraph.setDown(x.getAlgorithmThreshold().getDown());
                        result.add(metricGraph);
                    }

                });
            }

            return result;
        }

        @Override
        public long getAlgorithmStartTime(Long startTime) {
            return startTime;
        }

        @Override
        public long getAlgorithmEndTime(Long startTime, Long endTime) {
            // Reads the prediction switch and percentage from the DoiaConfig bean on every call.
            DoiaConfig doiaConfig = (DoiaConfig) MonitorBeanFactory.getBean(DoiaConfig.class);
            boolean status = doiaConfig.isDynamicPredictionStatus();
            int value = doiaConfig.getDynamicPredictionValue();
            double valueDouble = value * 0.01;
            // 开启动态预测时，按时间窗口的百分比向后延长结束时间
            if (status) {
                // Example: start 0, end 3600000 ms and value 20 give 3600000 + 3600000 × 0.2 =
                // 4320000 ms; the cast drops any fraction.
                long dynamicPredictionTime = (long) (endTime + (endTime - startTime) * valueDouble);
                return dynamicPredictionTime;
            }
            return endTime;
        }


    },
    /**
     * 自动阈值
     */
    VALVE("VALVE", "自动阈值", "alg_auto", "linelist", "Auto Value Detect") {
        // Uses only the last entry of previewThresholds, so every sample is compared against the
        // same up, yhat and down. With no thresholds, points carry only time and value.
        @Override
        public List<MetricGraph> replenishMetricGraph(List<OriginalMetricMetadata> metricTrend,
                                                      List<AlgorithmResult> previewThresholds, CompareRuleEnum compareRuleEnum, int metricType, long metricIntervalMs) {
            List<MetricGraph> result = Lists.newArrayList();
            AlgorithmThreshold algorithmThreshold = null;
            if (CollectionUtils.isNotEmpty(previewThresholds)) {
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
                    if (compareRuleEnum.compareAlgorithmValue(metricGraph.getCurrentValue(), metricGraph.getUp(),
                            metricGraph.getDown())) {
                        metricGraph.setAnomaly(1);
                    }
                }
                result.add(metricGraph);
            });
            return result;
        }

        @Override
        public long getAlgorithmStartTime(Long startTime) {
            // Starts one day earlier, 86400000 ms before startTime.
            return startTime - TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
        }

        @Override
        public long getAlgorithmEndTime(Long startTime, Long endTime) {
            return endTime;
        }

    },
    PATTERN_FOR_HEALTH("PATTERN_FOR_HEALTH", "自动选择", "", "", "pattern_for_health") {
        @Override
        public List<MetricGraph> replenishMetricGraph(List<OriginalMetricMetadata> metricTrend,
                                                      List<AlgorithmResult> previewThresholds, CompareRuleEnum compareRuleEnum, int metricType, long metricIntervalMs) {
            return null;
        }

        @Override
        public long getAlgorithmStartTime(Long startTime) {
            return startTime;
        }

        @Override
        public long getAlgorithmEndTime(Long startTime, Long endTime) {
            return endTime;
        }
    },
    TIMA_DETECT("Tima Detect", "Tima Detect", "Tima Detect", "tima_detect", "Tima Detect") {
        // Pairs thresholds the same way as BASELINE, but with exact time matching, no grid
        // alignment and no appended future points. Collectors.toMap has no merge function here, so
        // two results with the same time throw IllegalStateException.
        @Override
        public List<MetricGraph> replenishMetricGraph(List<OriginalMetricMetadata> metricTrend,
                                                      List<AlgorithmResult> previewThresholds, CompareRuleEnum compareRuleEnum, int metricType, long metricIntervalMs) {
            List<MetricGraph> result = Lists.newArrayList();
            Map<Long, AlgorithmThreshold> timeAlgorithmThresholdMap = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(previewThresholds)) {
                timeAlgorithmThresholdMap = previewThresholds.stream().collect(
                        Collectors.toMap(AlgorithmResult::getAlgorithmResultTime, AlgorithmResult::getAlgorithmThreshold));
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
                        if (compareRuleEnum.compareAlgorithmValue(metricGraph.getCurrentValue(), metricGraph.getUp(),
                                metricGraph.getDown())) {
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

        @Override
        public long getAlgorithmEndTime(Long startTime, Long endTime) {
            return endTime;
        }


    },
    DW_TIMA_DETECT("DW Tima Detect", "DW Tima Detect", "DW Tima Detect", "dw_tima_detect", "DW Tima Detect") {
        // Same pairing as TIMA_DETECT: exact time match, duplicate result times throw
        // IllegalStateException, and no points are appended.
        @Override
        public List<MetricGraph> replenishMetricGraph(List<OriginalMetricMetadata> metricTrend,
                                                      List<AlgorithmResult> previewThresholds, CompareRuleEnum compareRuleEnum, int metricType, long metricIntervalMs) {
            List<MetricGraph> result = Lists.newArrayList();
            Map<Long, AlgorithmThreshold> timeAlgorithmThresholdMap = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(previewThresholds)) {
                timeAlgorithmThresholdMap = previewThresholds.stream().collect(
                        Collectors.toMap(AlgorithmResult::getAlgorithmResultTime, AlgorithmResult::getAlgorithmThreshold));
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
                        if (compareRuleEnum.compareAlgorithmValue(metricGraph.getCurrentValue(), metricGraph.getUp(),
                                metricGraph.getDown())) {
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

        @Override
        public long getAlgorithmEndTime(Long startTime, Long endTime) {
            return endTime;
        }


    }
    ;


    /**
     * Lookup key for getAlgorithmEnum. For TIMA_DETECT and DW_TIMA_DETECT it equals the English
     * name, so both lookups find the same constant.
     */
    private String value;

    private String algorithmName;

    private String doiaAlgorithmName;

    /**
     * 返回的结果类型
     */
    private String algorithmResultType;

    private String algorithmEnglishName;

    /**
     * Builds one chart point per sample in metricTrend order. metricType and metricIntervalMs are
     * read only by BASELINE, to align original-metric times.
     */
    public abstract List<MetricGraph> replenishMetricGraph(List<OriginalMetricMetadata> metricTrend,
                                                           List<AlgorithmResult> previewThresholds, CompareRuleEnum compareRuleEnum, int metricType, long metricIntervalMs);

    /**
     * 获取算法需要的开始时间
     */
    public abstract long getAlgorithmStartTime(Long startTime);

    /**
     * 获取算法需要的结束时间
     */
    public abstract long getAlgorithmEndTime(Long startTime, Long endTime);


    AlgorithmEnum(String value, String algorithmName, String doiaAlgorithmName, String algorithmResultType, String algorithmEnglishName) {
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
     * Scans in declaration order. An unknown or null value returns null, so callers must check for
     * it.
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
     * Same scan on algorithmEnglishName; no match returns null.
     */
    public static AlgorithmEnum getAlgorithmEnumByAlgorithmEnglishName(String algorithmEnglishName) {
        for (AlgorithmEnum algorithmEnum : values()) {
            if (algorithmEnum.getAlgorithmEnglishName().equals(algorithmEnglishName)) {
                return algorithmEnum;
            }
        }

        return null;
    }

    public String getAlgorithmResultType() {
        return algorithmResultType;
    }
}
