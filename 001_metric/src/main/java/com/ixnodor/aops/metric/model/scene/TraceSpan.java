/*
 * Holds one trace span with its service, parent span id, start and end times, metadata, type and
 * status.
 */
package com.ixnodor.aops.metric.model.scene;

import io.swagger.annotations.ApiModel;
import lombok.Data;

@Data
@ApiModel
public class TraceSpan {
    private String spanId;
    private String serviceId;
    private String parentSpanId;
    private Long spanStartTime;
    private Long spanEndTime;
    private String metedata;
    private String type;
    private Integer status;
}
