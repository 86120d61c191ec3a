/*
 * Attribute group holding an id, name, key and the fields that belong to the group.
 */
package com.ixnodor.aops.monitor.model;

import java.util.List;

import lombok.Data;

/**
 * CI属性分组
 */
@Data
public class Attribute {

    private String groupId;

    private String groupName;

    private String key;

    private List<AttributeField> attributeFieldList;
}
