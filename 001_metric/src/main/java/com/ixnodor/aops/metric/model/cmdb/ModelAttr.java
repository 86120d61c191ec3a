package com.ixnodor.aops.metric.model.cmdb;

import lombok.Data;

import java.util.List;

/**
 * 模型属性（取自 CMDB 模型详情的 basic 分组）
 */
@Data
public class ModelAttr {

    private String attrId;

    private String attrName;

    private String type;

    /**
     * 枚举类属性的可选项
     */
    private List<ModelAttrItem> items;
}
