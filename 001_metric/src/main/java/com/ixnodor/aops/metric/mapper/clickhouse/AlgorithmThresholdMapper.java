/*
 * Declares MyBatis query methods that read AlgorithmResult rows over a startTime to endTime
 * window, filtered by a scene or an algorithmResultType. Each @Param value is the name the mapped
 * SQL statement sees, whatever the Java parameter is called. The batch methods therefore hand
 * their collection over as taskIds, and the single-item preview methods hand their string over as
 * taskId. Callers pick a batch variant to filter by many ids at once, or a preview variant to
 * fetch one id.
 */
package com.ixnodor.aops.metric.mapper.clickhouse;

import com.ixnodor.aops.metric.entity.AlgorithmResult;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * The Collection parameters are raw, so nothing here checks element types; the statement receives
 * whatever objects the caller puts in.
 */
public interface AlgorithmThresholdMapper {

    /**
     * 获取基线阈值
     *
     * @param startTime
     * @param endTime
     * @param metricKeys
     * @param scene
     * @return
     */
    List<AlgorithmResult> getBaselineThresholds(@Param("startTime") Long startTime,
                                                @Param("endTime") Long endTime,
                                                @Param("taskIds") Collection metricKeys,
                                                @Param("scene") String scene);


    /**
     * 获取波动阈值
     *
     * @param startTime
     * @param endTime
     * @param metricKeys
     * @param scene
     * @return
     */
    List<AlgorithmResult> getValveThresholds(@Param("startTime") Long startTime,
                                             @Param("endTime") Long endTime,
                                             @Param("taskIds") Collection metricKeys,
                                             @Param("scene") String scene);

    /**
     * 获取预览阈值
     *
     * @param startTime
     * @param endTime
     * @param metricKey
     * @param scene
     * @param forecastMode
     * @return
     */
    List<AlgorithmResult> getPreviewThresholds(@Param("startTime") Long startTime,
                                            @Param("endTime") Long endTime,
                                            @Param("taskId") String metricKey,
                                            @Param("scene") String scene,
                                            @Param("forecastMode") String forecastMode);

    /**
     * Unlike the methods above, this one names its collection taskIds on both the Java side and
     * the SQL side; the window and scene are passed the same way.
     */
    List<AlgorithmResult> getThresholdsResult(@Param("startTime") Long startTime,
                                              @Param("endTime") Long endTime,
                                              @Param("taskIds") Collection taskIds,
                                              @Param("scene") String scene);

    /**
     * These two filter by algorithmResultType instead of scene; the first takes many ids as
     * taskIds, and the one below takes a single id as taskId.
     */
    List<AlgorithmResult> getTimaThresholds(@Param("startTime") Long startTime,
                                            @Param("endTime") Long endTime,
                                            @Param("taskIds") Collection metricKeys,
                                            @Param("algorithmResultType") String algorithmResultType);

    List<AlgorithmResult> getTimaPreviewThresholds(@Param("startTime") Long startTime,
                                            @Param("endTime") Long endTime,
                                            @Param("taskId") String taskId,
                                            @Param("algorithmResultType") String algorithmResultType);

}
