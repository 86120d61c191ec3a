package com.ixnodor.aops.monitor.model.monitorrule.condition;

import com.ixnodor.aops.monitor.enums.monitorrule.CompareRuleEnum;
import com.ixnodor.aops.monitor.model.monitorrule.MonitorAlertLevel;

import java.io.Serializable;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 关联指标条件类
 *
 */
@Setter
@Getter
@EqualsAndHashCode(callSuper = false)
@ToString
public class MetricRelevantCondition extends MetricCondition implements Serializable {

    /**
     * 关联指标id
     */
    private Long relevantMetricId;

    /**
     * 关联指标比较规则
     */
    private CompareRuleEnum relevantCompareRule;

    /**
     * 关联指标告警级别列表
     */
    private List<MonitorAlertLevel> relevantAlertLevelList;
}
