/*
 * Model id, name and icon path; the all-args constructor takes them in that order.
 */
package com.ixnodor.aops.monitor.model.cmdb;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ModelInfo {

    private String modelId;

    private String modelName;

    private String iconPath;
}
