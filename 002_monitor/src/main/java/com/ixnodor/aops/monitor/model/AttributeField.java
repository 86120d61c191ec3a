/*
 * One attribute field with its value, type, unit and enum items; @Data supplies accessors.
 */
package com.ixnodor.aops.monitor.model;

import com.ixnodor.aops.monitor.model.cmdb.ModelAttrItem;

import java.util.List;

import lombok.Data;

/**
 * CI属性字段及其取值
 */
@Data
public class AttributeField {

    private String attrId;

    private String attrName;

    /**
     * Declared as Object, so readers must check the runtime type before use.
     */
    private Object attrValue;

    private String key;

    private String type;

    private String unit;

    /**
     * 枚举类属性的可选项
     */
    private List<ModelAttrItem> items;
}
