package com.ixnodor.aops.metric.model.cmdb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * CMDB 业务层级
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CmdbLevel {

    private String id;

    private String levelName;
}
