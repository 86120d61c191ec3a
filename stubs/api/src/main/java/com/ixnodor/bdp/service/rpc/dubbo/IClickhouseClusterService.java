// Stand-in for the BDP (DODB) big-data platform's Dubbo API (com.ixnodor.bdp), which no registry serves: only the members the services call.
package com.ixnodor.bdp.service.rpc.dubbo;

import com.ixnodor.bdp.model.data.ClickhouseClusterInfo;

public interface IClickhouseClusterService {
    ClickhouseClusterInfo listAllNodes();
}
