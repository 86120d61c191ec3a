// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.service.rpc;

import com.ixnodor.doia.platform.model.tuningBench.TuningBenchTask;

/**
 * addTuningBenchTask returns the new task's id.
 */
public interface TuningBenchTaskService {
    String addTuningBenchTask(String accountId, String userId, TuningBenchTask tuningBenchTask);
}
