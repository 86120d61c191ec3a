package com.ixnodor.aops.monitor.model.monitorrule.condition;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * 固定阈值指标条件类
 *
 */
@Getter
@Setter
public class MetricFixedThresholdCondition extends MetricCondition implements Serializable {

    /**
     * 异常数
     */
    private int abnormalCount;
}
