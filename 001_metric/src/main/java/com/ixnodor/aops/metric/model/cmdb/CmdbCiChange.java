/*
 * Plain Lombok data carrier for one CI change event and its ids.
 */
package com.ixnodor.aops.metric.model.cmdb;

import lombok.Data;

@Data
public class CmdbCiChange {
    
    private Integer eventType;
    
    private Integer subEventType;
    
    private String ciId;
    
    private String modelId;
    
}
