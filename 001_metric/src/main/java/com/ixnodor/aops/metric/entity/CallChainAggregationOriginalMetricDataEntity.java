/*
 * Maps rows of call_chain_metric_data. Each row holds one metric sample (key, time and value) for
 * a node within a call chain, together with the ids and names of its head and parent nodes.
 */
package com.ixnodor.aops.metric.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "call_chain_metric_data")
public class CallChainAggregationOriginalMetricDataEntity implements Serializable {
    @Column(name = "call_chain_id")
    private String callChainId;

    @Column(name = "head_node_id")
    private String headNodeId;

    @Column(name = "node_id")
    private String nodeId;

    @Column(name = "metric_key")
    private String metricKey;

    @Column(name = "metric_time")
    private Long metricTime;

    @Column(name = "metric_value")
    private Double metricValue;

    @Column(name = "node_name")
    private String nodeName;

    @Column(name = "head_node_name")
    private String headNodeName;

    @Column(name = "parent_node_id")
    private String parentNodeId;

    @Column(name = "type")
    private String type;

    @Column(name = "relate_object")
    private String relateObject;
}
