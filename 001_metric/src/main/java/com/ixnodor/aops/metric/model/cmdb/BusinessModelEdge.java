/*
 * One link between two business models; unknown JSON properties are dropped on read.
 */
package com.ixnodor.aops.metric.model.cmdb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * @description: 业务级模型之间的连线，source 和 target 为模型ID
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BusinessModelEdge {

    private String source;

    private String target;
}
