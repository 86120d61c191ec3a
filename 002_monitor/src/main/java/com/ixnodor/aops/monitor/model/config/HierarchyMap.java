/*
 * Maps one monitor level name to a list of CmdbLevel entries. Unknown JSON properties are skipped
 * during deserialization instead of failing it.
 */
package com.ixnodor.aops.monitor.model.config;

import com.ixnodor.aops.monitor.model.cmdb.CmdbLevel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class HierarchyMap {
    private String monitorLevelName;
    private List<CmdbLevel> cmdbLevels;

    public HierarchyMap() {
    }

    public HierarchyMap(String monitorLevelName, List<CmdbLevel> cmdbLevels) {
        this.monitorLevelName = monitorLevelName;
        this.cmdbLevels = cmdbLevels;
    }
}
