/*
 * Pairs a template id with its list of HierarchyMap level mappings.
 */
package com.ixnodor.aops.monitor.model.config;

import java.util.List;

import lombok.Data;

@Data
public class HierarchyConfig {
    private Integer templateId;
    private List<HierarchyMap> hierarchyMap;
}
