package com.ixnodor.aops.metric.model.monitorrule.condition;

import com.ixnodor.aops.metric.enums.monitorrule.CompareRuleEnum;
import com.ixnodor.aops.metric.model.monitorrule.MonitorAlertLevel;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 描述: 告警条件基类
 */
@Getter
@Setter
public class MetricCondition implements Serializable {
    /**
     * 比较规则
     */
    protected CompareRuleEnum compareRule;

    /**
     *  总计条数
     */
    protected int totalCount;

    /**
     * 告警配置列表
     */
    protected List<MonitorAlertLevel> monitorAlertLevelList;
}
