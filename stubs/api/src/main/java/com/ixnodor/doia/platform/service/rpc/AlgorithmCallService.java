// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.service.rpc;

import com.ixnodor.doia.platform.model.algorithmcall.SyncTask;
import com.ixnodor.doia.platform.model.tuningBench.TuningBenchResult;

public interface AlgorithmCallService {
    TuningBenchResult synchronousCallAlgorithm(SyncTask syncTask);
}
