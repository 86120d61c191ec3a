/*
 * Describes one trace span with its service, timing, type and status; Lombok generates accessors.
 */
package com.ixnodor.aops.metric.model.callchain;

import io.swagger.annotations.ApiModel;
import lombok.Data;

@Data
@ApiModel
public class TraceSpan {

	private String spanId;
	private String serviceCallerId;
	/**
	 * Refers to another span's spanId.
	 */
	private String parentSpanId;
	private Long spanStartTime;
	private Long spanEndTime;
	private String serviceId;
	private String metedata;
	private String type;
	private Integer status;


}
