package com.ixnodor.aops.monitor.model.scene;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 指标信息 - 依赖关系信息图节点,移除节点指标信息
 */
@Data
public class CallChainNodeWithMetric implements Serializable {

    /**
     * Fixed at 1L; changing it breaks deserialization of trees serialized earlier.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Mirrors CallChainNode without nodeUniqueSymbol or metricMap, keeping only invokeTime and
     * invokeCount per node. Children must be this same type, so a whole tree is converted, not one
     * node.
     */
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

    // 调用时间
    private Long invokeTime;

    // 调用次数
    private Long invokeCount;

    /**
     * 子节点列表
     */
    private List<CallChainNodeWithMetric> childNodeList;
}
