/*
 * Lombok holder for one attribute option: its name, id and a nullable check flag.
 */
package com.ixnodor.aops.metric.model.cmdb;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ModelAttrItem {
    
    private String itemName;
    
    private String itemId;
    
    private Boolean check;
    
}
