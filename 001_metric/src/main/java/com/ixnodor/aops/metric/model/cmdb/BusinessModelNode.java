/*
 * Holds one business-level model node deserialized from JSON, ignoring unknown properties.
 * Lombok's getLable and setLable carry the lable property.
 */
package com.ixnodor.aops.metric.model.cmdb;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * @description: 业务级模型
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BusinessModelNode {

    private String lable;

    private String modelId;

    private String groupId;

    /**
     * 节点图标
     */
    private String iconPath;

    /**
     * 节点名称，即 lable；不另写入 JSON
     */
    @JsonIgnore
    public String getLabel() {
        // Same value as getLable; @JsonIgnore keeps a second "label" property out of JSON.
        return lable;
    }

}
