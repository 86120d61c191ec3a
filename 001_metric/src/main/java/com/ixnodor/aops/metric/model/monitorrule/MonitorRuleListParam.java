/*
 * Filters for listing rules by account, strategy, metric name and deletion flag.
 */
package com.ixnodor.aops.metric.model.monitorrule;

import lombok.Data;

/**
 * 监控规则分页查询条件
 */
@Data
public class MonitorRuleListParam {

    private Long accountId;

    private Long monitorStrategyId;

    private String metricName;

    private Integer isDeleted;
}
