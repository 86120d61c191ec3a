/*
 * Holds a root group's id and name; Lombok's @Data generates accessors.
 */
package com.ixnodor.aops.metric.model.callchain;

import lombok.Data;

@Data
public class CallChainRootVo {

	//属组id
	private String rootGroupId;
	
	//属组名称
	private String rootGroupName;
}
