package com.ixnodor.aops.monitor.model.monitorrule.condition;

import com.ixnodor.aops.monitor.enums.monitorrule.AggEnum;
import com.ixnodor.aops.monitor.enums.monitorrule.CompareContentEnum;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 周期对比指标条件类
 *
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class MetricComparionCondition extends MetricCondition implements Serializable {

    /**
     * 异常数
     */
    private List<Integer> abnormalCounts;

    /**
     * 对比类型
     */
    private CompareContentEnum compareType;

    /**
     * 聚合方式
     */
    private AggEnum agg;

    /**
     * 时间窗口
     */
    private String timeWindow;

    /**
     * 周期间隔
     */
    private String offsetTime;

}
