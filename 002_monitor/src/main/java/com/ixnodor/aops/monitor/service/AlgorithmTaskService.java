package com.ixnodor.aops.monitor.service;

import com.ixnodor.aops.monitor.enums.monitorrule.CompareRuleEnum;

/**
 * Score and bounds are primitive doubles and cannot be null. Only anomalyType and compareRule can
 * be null.
 */
public interface AlgorithmTaskService {
    /**
     * 获取算法任务taskId
       @param metricId   指标ID
     * @param targetId   对象ID
     * @param startTime  指标开始时间
     * @param endTime    指标结束时间
     * @param monitorStrategyType 智能模型种类
     *
     * @return
     */
    String getAlgorithmTaskId(String metricId, String targetId, String startTime, String endTime, String monitorStrategyType);


    Double computeAiHealth(double anomalyScore, double upper, double lower, double value, String anomalyType, CompareRuleEnum compareRule);
}
