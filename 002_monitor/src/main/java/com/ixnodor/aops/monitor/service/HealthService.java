package com.ixnodor.aops.monitor.service;

import com.ixnodor.aops.monitor.model.HealthResp;
import com.ixnodor.aops.monitor.model.HealthSummary;
import com.ixnodor.aops.monitor.model.HealthVo;
import com.ixnodor.aops.monitor.model.TimeAxisHealthQuery;

/**
 * Some methods take time as a boxed Long and others as a primitive long. Only the boxed form can
 * be passed null.
 */
public interface HealthService {
    /**
     * 健康分计算 获取健康分
     *
     * @return
     */
    HealthVo getHealthScore(long accountId, String metricId, String dimensionId, Long time);

    /**
     * 获取单对象健康分列表
     *
     * @param accountId
     * @param targetId
     * @param metricId
     * @param startTime
     * @param endTime
     * @return
     */
    HealthResp getSingleTargetHealthList(long accountId, String targetId, String metricId, long startTime, long endTime);

    /**
     * 获取时间轴上的健康分
     *
     * @param accountId
     * @param query
     * @return
     */
    HealthResp getTimeAxisHealth(long accountId, TimeAxisHealthQuery query);

    /**
     * 获取摘要健康分
     *
     * @param accountId
     * @return
     */
    HealthSummary getHealthSummary(long accountId, long userId, String modelId, String dimension, Long time);
}
