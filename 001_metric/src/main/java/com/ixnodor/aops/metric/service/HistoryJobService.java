package com.ixnodor.aops.metric.service;

/**
 * 执行历史数据
 */
public interface HistoryJobService {
    /**
     * 重新计算健康分
     *
     * @param accountId
     * @param userId
     * @param startTime 查询的历史健康分时间过去前几天， 例如一天之前： 86400 一周之前： 86400 * 7
     */
    void healthCompute(long accountId, long userId, long startTime);

    /**
     * 重新判断告警
     *
     * @param accountId
     * @param userId
     * @param startTime 判断过去多久的指标，例如一天之前： 86400 一周之前： 86400 * 7
     */
    void monitorRuleJudge(long accountId, long userId, long startTime);
}
