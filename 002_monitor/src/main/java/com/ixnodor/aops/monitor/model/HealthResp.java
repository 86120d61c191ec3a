/*
 * Lombok bean wrapping a package-private list of HealthResult entries.
 */
package com.ixnodor.aops.monitor.model;

import java.util.List;

import lombok.Data;

@Data
public class HealthResp {
    List<HealthResult> healthResultList;
}
