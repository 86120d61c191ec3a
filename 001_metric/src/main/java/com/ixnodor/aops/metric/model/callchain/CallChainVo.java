/*
 * Carries a call chain's ids, name and display rule; Lombok generates accessors, and Swagger
 * documents the model.
 */
package com.ixnodor.aops.metric.model.callchain;

import io.swagger.annotations.ApiModel;
import lombok.Data;

@Data
@ApiModel
public class CallChainVo {

	private Long id;
	
	//调用链id
	private String callChainId;
	
	//调用链名称
	private String callChainName;

	//调用链显示规则
	private String callChainShowRule;

}
