// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.service.rpc;

import com.ixnodor.doia.platform.model.batchtask.Task;
import java.util.List;

/**
 * onOrOffTask and removeTasks return the number of tasks changed.
 */
public interface TaskHandleService {
    Task addTask(String accountId, String userId, Task task);

    int onOrOffTask(String accountId, String userId, String taskId, Integer state);

    int removeTasks(String accountId, String userId, List<String> taskIds, boolean deleteData);
}
