/*
 * Collects the filters of a topology query: the CI, its model, a hierarchy category and a time
 * window.
 */
package com.ixnodor.aops.monitor.model.topology;

import lombok.Data;

/**
 * 拓扑查询条件；currentTime 给出时时间窗口以它为结束时间
 */
@Data
public class QueryTopologyInfo {

    private String ciId;

    private String modelId;

    /**
     * 层级拓扑分类ID
     */
    private Long hierarchyId;

    private Long currentTime;

    private Long startTime;

    private Long endTime;
}
