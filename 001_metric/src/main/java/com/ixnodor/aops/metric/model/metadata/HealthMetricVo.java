/*
 * Row of a tree table: parentKey links dimension rows to their metric row; dimensions maps names
 * to values.
 */
package com.ixnodor.aops.metric.model.metadata;

import lombok.Data;

import java.util.Map;

/**
 * 健康度指标树的一行：指标行（key 为 id_0）或其维度行（parentKey 指向指标行）
 */
@Data
public class HealthMetricVo {

    private Long id;

    private String key;

    private String parentKey;

    private String metricName;

    private Map<String, Object> dimensions;
}
