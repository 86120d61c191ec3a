// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.model.tuningBench;

import com.ixnodor.doia.platform.model.algorithmgeneric.AlgorithmGenericParameter;
import java.io.Serializable;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The algorithm generic of a tuning-bench task.
 * The parameters are read from algorithmParamsJson while no list has been set (callers set the JSON, then edit the list).
 */
@Data
@NoArgsConstructor
public class TuningBenchGeneric implements Serializable {
    private static final long serialVersionUID = 1L;

    private String algorithmGenericId;
    private String genericName;
    private String algorithmName;
    private String algorithmVersion;
    private String algorithmParamsJson;
    private List<AlgorithmGenericParameter> algorithmParams;

    public List<AlgorithmGenericParameter> getAlgorithmParams() {
        if (algorithmParams == null) {
            algorithmParams = AlgorithmGenericParameter.parse(algorithmParamsJson);
        }
        return algorithmParams;
    }
}
