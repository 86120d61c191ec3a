// Stand-in for the event/incident system RPC API (com.ixnodor.doem.artemis), which no registry serves: only the members the services call.
package com.ixnodor.doem.artemis.server.dubbo.service;

import com.ixnodor.doem.artemis.server.dubbo.vo.IncidentVo;

import java.util.List;
import java.util.Map;

public interface IncidentDubboService {

    List<IncidentVo> getIncidentDetailByCiId(String accountId, String ciId);

    /** ciId -> "告警数|级别" */
    Map<String, String> getIncidentList(String accountId, List<String> ciIds);
}
