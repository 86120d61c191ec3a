/*
 * Pairs a target name with its health score; both are set through the all-arguments constructor.
 */
package com.ixnodor.aops.monitor.model.topology;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CallChainTarget {

    private String targetName;

    private Double healthScore;
}
