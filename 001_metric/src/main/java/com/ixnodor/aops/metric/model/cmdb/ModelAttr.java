/*
 * One attribute of a CMDB model: identifier, display name and type string, plus optional choices.
 */
package com.ixnodor.aops.metric.model.cmdb;

import java.util.List;
import lombok.Data;

/**
 * 模型属性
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
