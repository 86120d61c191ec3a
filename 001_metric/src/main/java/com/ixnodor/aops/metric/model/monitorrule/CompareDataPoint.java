package com.ixnodor.aops.metric.model.monitorrule;

import lombok.Data;

/**
 * 用于表达式对比的数据点（MonitorData.compareDatas 的值）
 */
@Data
public class CompareDataPoint {
}
