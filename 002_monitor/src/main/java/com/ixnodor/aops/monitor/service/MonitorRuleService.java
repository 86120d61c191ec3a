package com.ixnodor.aops.monitor.service;

/**
 * ruleId is a boxed Long and may be null. accountId cannot be null.
 */
public interface MonitorRuleService {
    /**
     * 根据规则ID获取指标ID
     *
     * @param accountId
     * @param ruleId
     * @return
     */
    Long getMetricIdById(long accountId, Long ruleId);

}
