// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.model.algorithmgeneric;

import com.ixnodor.doia.platform.model.algorithm.Algorithm;
import com.ixnodor.doia.platform.model.algorithm.DisplayName;
import java.io.Serializable;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An algorithm generic: an algorithm with its parameter values.
 * The parameters are read from parametersJson while no list has been set (callers set the JSON, then edit the list).
 */
@Data
@NoArgsConstructor
public class AlgorithmGeneric implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String scene;
    private String algorithmId;
    private String algorithmName;
    private String algorithmVersion;
    private String parametersJson;
    private List<AlgorithmGenericParameter> parameters;
    private Algorithm algorithm;
    private DisplayName builtinDisplayName;

    public List<AlgorithmGenericParameter> getParameters() {
        if (parameters == null) {
            parameters = AlgorithmGenericParameter.parse(parametersJson);
        }
        return parameters;
    }
}
