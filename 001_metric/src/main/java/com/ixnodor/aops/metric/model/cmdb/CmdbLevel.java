/*
 * One business level with the models under it; unknown JSON properties are ignored, and the
 * three-argument constructor leaves modelInfoList null.
 */
package com.ixnodor.aops.metric.model.cmdb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.Set;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @description: cmdb 业务层级；index 为层级自上而下的序号
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CmdbLevel {

    private String id;

    private String levelName;

    private Integer index;

    /**
     * 该层级下的模型
     */
    private Set<ModelInfo> modelInfoList;

    /**
     * modelInfoList stays null until setModelInfoList is called, so callers must check before
     * iterating.
     */
    public CmdbLevel(String id, String levelName, Integer index) {
        this.id = id;
        this.levelName = levelName;
        this.index = index;
    }
}
