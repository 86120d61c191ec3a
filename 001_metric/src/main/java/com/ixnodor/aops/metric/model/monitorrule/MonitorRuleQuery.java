package com.ixnodor.aops.metric.model.monitorrule;

import lombok.Data;

/**
 * 更新规则告警发送开关的参数
 */
@Data
public class MonitorRuleQuery {

    /**
     * 规则id
     */
    private Long id;

    /**
     * 是否发送告警
     */
    private Integer messageSend;
}
