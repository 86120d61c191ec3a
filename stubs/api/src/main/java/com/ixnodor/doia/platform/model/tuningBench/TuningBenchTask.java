// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.model.tuningBench;

import com.ixnodor.doia.platform.model.batchtask.AggConfig;
import com.ixnodor.doia.platform.model.batchtask.ExtendConfig;
import com.ixnodor.doia.platform.model.filter.FiltersConfig;
import java.io.Serializable;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An algorithm-lab (tuning bench) task.
 */
@Data
@NoArgsConstructor
public class TuningBenchTask implements Serializable {
    private static final long serialVersionUID = 1L;

    private String taskName;
    private Integer favoritesAll;
    private String scene;
    private String datasourceId;
    private ExtendConfig extendConfig;
    private List<TuningBenchGeneric> taskPublicGenericList;
    private FiltersConfig filtersConfig;
    private AggConfig aggConfig;
    private Long startTime;
    private Long endTime;
}
