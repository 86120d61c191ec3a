/*
 * Item record read from JSON: ids, icon and name, with unknown fields ignored.
 */
package com.ixnodor.aops.monitor.model.cmdb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CiInfo {

    private String ciId;

    private String modelId;

    private String icon;

    private String ciName;
}
