/*
 * Filters strategies by account, name, model, scope code and deletion flag.
 */
package com.ixnodor.aops.metric.model.monitorstrategy;

import lombok.Data;

/**
 * 监控策略查询条件
 */
@Data
public class MonitorStrategyListParam {

    private Long accountId;

    private String name;

    private String modelId;

    private Integer strategyScope;

    private Integer isDeleted;
}
