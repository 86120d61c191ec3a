/*
 * Serializable pair of model ids, from and to, built empty or with both ids at once.
 */
package com.ixnodor.aops.metric.model.cmdb;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CmdbModelRelation implements Serializable {
    
    private String fromModelId;
    
    private String toModelId;
    
}
