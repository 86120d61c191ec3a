/*
 * Holds one call-chain target together with the targets before and after it, tagged with a model
 * id.
 */
package com.ixnodor.aops.monitor.model.topology;

import java.util.List;

import lombok.Data;

@Data
public class CallChainHorizontalRelationship {
    /**
     * Both neighbour lists start null until set.
     */
    private List<CallChainTarget> previousTargetList;
    private List<CallChainTarget> nextTargetList;
    private CallChainTarget callChainTarget;
    private String modelId;
}
