// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.model.batchtask;

import com.ixnodor.doia.platform.model.algorithmgeneric.AlgorithmGenericParameter;
import java.io.Serializable;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TaskGeneric implements Serializable {
    private static final long serialVersionUID = 1L;

    private String genericId;
    private String algorithmName;
    private String algorithmVersion;
    private List<AlgorithmGenericParameter> algorithmParams;
}
