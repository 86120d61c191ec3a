package com.ixnodor.aops.monitor.mapper.clickhouse;

import com.ixnodor.aops.monitor.entity.AlgorithmResult;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AlgorithmThresholdMapper {


    /**
     * 由给定的部分参数从clickhouse中获取算法任务和对应结果
     *
     * @param startTime    the start time
     * @param endTime      the end time
     * @param taskId       the task id
     * @param scene        the scene
     * @param forecastMode the forecast mode
     * @return algorithm result list
     */
    List<AlgorithmResult> getPreviewThresholds(@Param("startTime") Long startTime, @Param("endTime") Long endTime,
                                               @Param("taskId") String taskId, @Param("scene") String scene,
                                               @Param("forecastMode") String forecastMode);

    /**
     * 从clickhouse获取阈值，按照组合条件进行过滤
     *
     * @param startTime    the start time
     * @param endTime      the end time
     * @param taskIds      the task ids
     * @param scene        the scene
     * @param forecastMode the forecast mode
     * @return algorithm thresholds
     */
    List<AlgorithmResult> getAlgorithmThresholds(@Param("startTime") Long startTime, @Param("endTime") Long endTime,
                                                 @Param("taskIds") Collection taskIds,
                                                 @Param("scene") String scene,
                                                 @Param("forecastMode") String forecastMode);


    /**
     * 从clickhouse获取阈值，按照组合条件进行过滤
     *
     * @param startTime           the start time 毫秒时间戳
     * @param endTime             the end time 毫秒时间戳
     * @param taskIds             the task ids
     * @param algorithmResultType the algorithmResultType
     * @return algorithm thresholds
     */
    List<AlgorithmResult> getNewAlgorithmThresholds(@Param("startTime") Long startTime, @Param("endTime") Long endTime,
                                                    @Param("taskIds") Collection taskIds,
                                                    @Param("algorithmResultType") String algorithmResultType);

    /**
     * 获取预览数据点
     *
     * @param startTime           the start time
     * @param endTime             the end time
     * @param taskId              the task id
     * @param algorithmResultType the algorithmResultType
     * @return algorithm thresholds
     */
    List<AlgorithmResult> getTimaPreviewThresholds(@Param("startTime") Long startTime, @Param("endTime") Long endTime,
                                           @Param("taskId") String taskId, @Param("algorithmResultType") String algorithmResultType);

}
