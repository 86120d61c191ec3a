/*
 * Holds a target's ciId and name; Lombok's @Data generates accessors.
 */
package com.ixnodor.aops.metric.model.callchain;

import lombok.Data;

@Data
public class CallChainTargetVo {

	//目标id
	private String ciId;
	
	//目标名称
	private String targetName;
}
