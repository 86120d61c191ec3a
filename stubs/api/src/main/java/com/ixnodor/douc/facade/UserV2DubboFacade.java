// Stand-in for the user centre RPC API (com.ixnodor.douc), which no registry serves: only the members the services call.
package com.ixnodor.douc.facade;

import com.ixnodor.douc.dto.DubboCommonResp;
import com.ixnodor.douc.dto.DubboIdsReq;

public interface UserV2DubboFacade {

    /** data 为 DubboUser 列表的 JSON */
    DubboCommonResp<String> getUserListByIds(DubboIdsReq dubboIdsReq);
}
