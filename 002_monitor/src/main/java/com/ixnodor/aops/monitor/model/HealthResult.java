package com.ixnodor.aops.monitor.model;

import lombok.Data;

/**
 * 时间轴上的一个健康度点；没有分数的时间点 healthScore 为 null
 */
@Data
public class HealthResult {

    private Long time;

    private Double healthScore;
}
