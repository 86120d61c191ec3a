package com.ixnodor.aops.metric.model.cmdb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * 业务级模型的边：上层模型(source)指向下层模型(target)
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BusinessModelEdge {

    private String source;

    private String target;
}
