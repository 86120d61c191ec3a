/*
 * Business-level model graph read from JSON: edge and node lists plus a hierarchy list, with
 * unknown fields ignored.
 */
package com.ixnodor.aops.monitor.model.cmdb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.List;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BusinessLevelModel {


    private List<BusinessModelEdge> edges;

    private List<BusinessModelNode> node;

    private List<CmdbLevel> hierarchy;
}
