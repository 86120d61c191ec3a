/*
 * Models a call chain as a serializable tree in which each node lists its child nodes.
 */
package com.ixnodor.aops.metric.model.scene;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class CallChainNode  implements Serializable {

    private static final long serialVersionUID = 1L;

    //服务id
    private String serviceId;
    //节点名称
    private String nodeName;
    //节点类型
    private String nodeType;
    //节点id
    private String nodeId;
    //层级
    private String level;
    //排序
    private String seq;

    /**
     * Stays null until set, because no list is created here.
     */
    private List<CallChainNode> childNodeList;
}
