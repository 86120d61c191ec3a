package com.ixnodor.aops.monitor.model.monitorrule.condition;

import com.ixnodor.aops.monitor.enums.monitorrule.CompareRuleEnum;
import com.ixnodor.aops.monitor.model.monitorrule.MonitorAlertLevel;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 条件基类
 *
 */
@Getter
@Setter
public class MetricCondition implements Serializable {

    /**
     * 比较规则
     */
    protected CompareRuleEnum compareRule;

    /**
     * 总次数
     */
    protected int totalCount;

    /**
     * 告警级别列表
     */
    protected List<MonitorAlertLevel> monitorAlertLevelList;
}
