/*
 * Describes one node of a dependency graph built from trace spans. Each node points up to its
 * parent through parentNodeId and parentSpanId, and down to its children through childNodeList, so
 * the nodes form a tree. Lombok's @Data generates the accessors, equals, hashCode and toString,
 * which follow childNodeList through the whole subtree.
 */
package com.ixnodor.aops.monitor.model.scene;

import lombok.Data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 依赖关系信息图节点
 */
@Data
public class CallChainNode implements Serializable {

    /**
     * The serial version is fixed, so serialized forms stay compatible while the fields match.
     * Writing a node fails if any child or metricMap value cannot be serialized.
     */
    private static final long serialVersionUID = 1L;

    private String serviceId;

    /**
     * 节点名称，例如、http接口、数据库名称
     */
    private String nodeName;
    /**
     * 节点类型，例如、http接口、数据库名称, 目前取值：HTTP、SQL、DB 枚举类 CallTypeEnum, 根据spanName 获取枚举值
     */
    private String nodeType;
    /**
     * 节点ID，例如url资源、sql语句
     */
    private String nodeId;
    /**
     * 对于NOSQL数据库是数据库实例，对于SQL语句是hash值
     */
    private String nodeUniqueSymbol;
    /**
     * 父节点ID
     */
    private String parentNodeId;
    /**
     * 当前SpanID
     */
    private String spanId;
    /**
     * 父SpanID
     */
    private String parentSpanId;
    /**
     * trace树层级
     */
    private String level;
    /**
     * span 顺序信号,
     * <br/> 前、后兄弟节点扩张公式：
     * <br/> 前面兄弟节点：上一级的seq+"_"+当前level前面兄弟节点的个数
     * <br/> 后面兄弟节点：上一级的seq+"_"+(100+当前level后面兄弟节点的个数)
     * <br/> eg：(SPAN12) -> SP11_100
     * <br/> (SPAN13) -> Span11_101
     * <br/> (SPAN21) -> Span11_100_0
     * <br/> (SPAN22) -> Span11_100_2
     * <br/> 备注：如果前面已经无扩张空间，需要对上一级seq 空间重新规划，再进行排序。
     */
    private String seq;

    /**
     * 子节点列表
     */
    private List<CallChainNode> childNodeList;

    /**
     * 节点相关指标列表
     */
    private Map<String, Object> metricMap;

    /**
     * Every field starts null, including childNodeList and metricMap.
     */
    public CallChainNode() {
    }

    /**
     * Each argument is stored as given, and the list and map keep the caller's references, so
     * later changes to them show in this node.
     */
    public CallChainNode(String serviceId, String nodeName, String nodeType, String nodeId, String nodeUniqueSymbol,
                         String parentNodeId, String spanId, String parentSpanId, String level, String seq,
                         List<CallChainNode> childNodeList, Map<String, Object> metricMap) {
        this.serviceId = serviceId;
        this.nodeName = nodeName;
        this.nodeType = nodeType;
        this.nodeId = nodeId;
        this.nodeUniqueSymbol = nodeUniqueSymbol;
        this.parentNodeId = parentNodeId;
        this.spanId = spanId;
        this.parentSpanId = parentSpanId;
        this.level = level;
        this.seq = seq;
        this.childNodeList = childNodeList;
        this.metricMap = metricMap;
    }
}
