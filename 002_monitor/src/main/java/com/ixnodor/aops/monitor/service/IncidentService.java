/*
 * Reads an account's incidents either as a list filtered by model, scope and category, or as a
 * string map across several models.
 */
package com.ixnodor.aops.monitor.service;

import com.ixnodor.doem.artemis.server.dubbo.vo.IncidentVo;

import java.util.List;
import java.util.Map;

public interface IncidentService {

    List<IncidentVo> getIncidentList(long accountId, String model, String modelScope, String categoryName);

    Map<String, String> getIncidentMap(long accountId, List<String> model);
}
