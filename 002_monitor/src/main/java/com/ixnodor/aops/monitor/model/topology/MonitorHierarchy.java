/*
 * Names one monitoring level of a topology view. Lombok supplies both constructors.
 */
package com.ixnodor.aops.monitor.model.topology;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 拓扑图的监控层级
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MonitorHierarchy {

    private String levelName;
}
