// Stand-in for the DOUC user centre (com.ixnodor.douc), which cannot be had here: the users of the "douc" part of the
// seed, looked up by id.
package com.ixnodor.aops.stubs.providers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.ixnodor.douc.dto.DubboCommonResp;
import com.ixnodor.douc.dto.DubboIdsReq;
import com.ixnodor.douc.dto.DubboUser;
import com.ixnodor.douc.facade.UserV2DubboFacade;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import static com.ixnodor.aops.stubs.providers.ProvidersMain.JSON;

public class DoucStandIn implements UserV2DubboFacade {

    private final Map<Long, DubboUser> users = new LinkedHashMap<>();

    DoucStandIn(JsonNode seed) {
        seed.path("users").forEach(n -> {
            DubboUser user = JSON.convertValue(n, DubboUser.class);
            users.put(user.getUserId(), user);
        });
    }

    /** data: the JSON list of the users found (each once), in the order of the ids asked for. */
    @Override
    public DubboCommonResp<String> getUserListByIds(DubboIdsReq request) {
        List<DubboUser> found = (request.getIds() == null ? List.<Long>of() : request.getIds()).stream()
                .distinct().map(users::get).filter(Objects::nonNull).collect(Collectors.toList());
        DubboCommonResp<String> resp = new DubboCommonResp<>();
        try {
            resp.setData(JSON.writeValueAsString(found));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
        resp.setCode(0);
        resp.setMsg("success");
        return resp;
    }
}
