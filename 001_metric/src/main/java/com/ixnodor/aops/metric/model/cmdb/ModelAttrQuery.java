/*
 * Query input listing model ids; mainAttr is primitive, so it is false unless set, selecting
 * multi-select attributes.
 */
package com.ixnodor.aops.metric.model.cmdb;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ModelAttrQuery {
    
    private List<String> modelIds;
    
    /**
     * false => 多选属性 ， true => 主属性
     */
    private boolean mainAttr;
    
}
