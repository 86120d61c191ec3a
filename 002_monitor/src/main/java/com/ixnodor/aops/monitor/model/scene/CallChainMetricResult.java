package com.ixnodor.aops.monitor.model.scene;

import com.ixnodor.aops.monitor.model.MetricGraph;

import io.swagger.annotations.ApiModel;
import lombok.Data;

import java.util.List;

/**
 * 调用链拓扑图主机和节点指标
 */
@ApiModel
@Data
public class CallChainMetricResult {

    // 主机／节点
    private String nodeId;

    // 指标列表
    private List<MetricGraph> metricGraphList;
}
