// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.model.algorithmcall;

import com.ixnodor.doia.platform.model.algorithmgeneric.AlgorithmGeneric;
import com.ixnodor.doia.platform.model.batchtask.AggConfig;
import com.ixnodor.doia.platform.model.batchtask.TimeConfig;
import java.io.Serializable;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request of a synchronous algorithm call.
 */
@Data
@NoArgsConstructor
public class SyncTask implements Serializable {
    private static final long serialVersionUID = 1L;

    private String scene;
    private String bizSceneId;
    private String accountId;
    private Boolean tagsJsonMatch;
    private String dataSourceId;
    private DataCoordinate dataCoordinate;
    private AggConfig aggConfig;
    private Boolean needSave;
    private TimeConfig timeConfig;
    private List<AlgorithmGeneric> algorithmGenerics;
}
