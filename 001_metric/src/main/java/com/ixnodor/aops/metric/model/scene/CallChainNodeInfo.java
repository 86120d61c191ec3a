/*
 * Holds a call chain id, a node id and a target name that by default joins the two.
 */
package com.ixnodor.aops.metric.model.scene;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CallChainNodeInfo {
    private String callChainId;
    private String nodeId;
    private String targetName;

    /**
     * Builds targetName from both ids joined by "&&", so "c1" and "n2" give "c1&&n2"; the
     * all-arguments constructor takes targetName as given instead.
     */
    public CallChainNodeInfo(String callChainId, String nodeId) {
        this.callChainId = callChainId;
        this.nodeId = nodeId;
        this.targetName = callChainId + "&&" + nodeId;
    }
}
