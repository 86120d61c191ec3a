// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.service.rpc;

import com.ixnodor.doia.platform.model.ResultEntity;
import com.ixnodor.doia.platform.model.vo.MetricStreamTaskVo;

public interface MetricStreamTaskService {
    ResultEntity metricStreamAddTask(MetricStreamTaskVo metricStreamTaskVo);

    ResultEntity metricStreamDeleteTask(String uniqueId, String sceneId);
}
