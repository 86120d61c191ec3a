/*
 * Recursive model tree node: children uses the same type, so depth is unbounded, and an unset list
 * is null.
 */
package com.ixnodor.aops.monitor.model;

import java.util.List;

import lombok.Data;

/**
 * CMDB模型树节点，isSelect 表示该模型已加入菜单
 */
@Data
public class ModelListGroupResp {

    private String modelId;

    private String modelName;

    /**
     * 包装类型，Lombok 生成 getIsSelect/setIsSelect
     */
    private Boolean isSelect;

    private List<ModelListGroupResp> children;
}
