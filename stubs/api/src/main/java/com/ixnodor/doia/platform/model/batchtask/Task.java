// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.model.batchtask;

import com.ixnodor.doia.platform.model.filter.FiltersConfig;
import java.io.Serializable;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An offline (batch) algorithm task.
 */
@Data
@NoArgsConstructor
public class Task implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String accountId;
    private String bizSceneId;
    private String dataSourceId;
    private String scene;
    private Integer state;
    private Integer scheduleType;
    private List<TaskGeneric> taskAlgorithms;
    private FiltersConfig filtersConfig;
    private TimeConfig timeConfig;
    private AggConfig aggConfig;
    private ExtendConfig extendConfig;
}
