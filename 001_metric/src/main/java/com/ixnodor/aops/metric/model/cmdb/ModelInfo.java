/*
 * Lombok value holder pairing a model's id and name with the id and name of its level.
 */
package com.ixnodor.aops.metric.model.cmdb;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class ModelInfo {
    
    private String modelId;
    
    private String modelName;
    
    private String levelId;
    
    private String levelName;
    
    
}
