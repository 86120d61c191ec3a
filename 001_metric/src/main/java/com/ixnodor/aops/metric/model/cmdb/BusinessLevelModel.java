/*
 * Holds a business graph's edges, nodes and level hierarchy; Jackson skips unknown JSON fields
 * when reading it.
 */
package com.ixnodor.aops.metric.model.cmdb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class BusinessLevelModel {
    
    private List<BusinessModelEdge> edges;
    
    private List<BusinessModelNode> node;
    
    private List<CmdbLevel> hierarchy;
    
}
