// Stand-in for the DOEM event and incident system (com.ixnodor.doem.artemis), which cannot be had here: the incidents
// of each CI from the "doem" part of the seed.
package com.ixnodor.aops.stubs.providers;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixnodor.doem.artemis.server.dubbo.service.IncidentDubboService;
import com.ixnodor.doem.artemis.server.dubbo.vo.IncidentVo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.ixnodor.aops.stubs.providers.ProvidersMain.JSON;

public class DoemStandIn implements IncidentDubboService {

    /** Incident levels from the lowest to the highest. */
    private static final List<String> LEVELS = List.of("NORMAL", "WARNING", "AVERAGE", "HIGH", "DISASTER");

    private final List<IncidentVo> incidents = new ArrayList<>();

    DoemStandIn(JsonNode seed) {
        seed.path("incidents").forEach(n -> incidents.add(JSON.convertValue(n, IncidentVo.class)));
    }

    @Override
    public List<IncidentVo> getIncidentDetailByCiId(String accountId, String ciId) {
        return incidents.stream().filter(i -> i.getCiId().equals(ciId)).collect(Collectors.toList());
    }

    /** For each CI with incidents: "count|highest level". */
    @Override
    public Map<String, String> getIncidentList(String accountId, List<String> ciIds) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String ciId : ciIds == null ? List.<String>of() : ciIds) {
            List<IncidentVo> own = getIncidentDetailByCiId(accountId, ciId);
            own.stream().map(IncidentVo::getLevel).max(Comparator.comparingInt(LEVELS::indexOf))
                    .ifPresent(level -> result.put(ciId, own.size() + "|" + level));
        }
        return result;
    }
}
