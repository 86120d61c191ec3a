// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.model.algorithm;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The algorithm an {@link com.ixnodor.doia.platform.model.algorithmgeneric.AlgorithmGeneric} is an instance of.
 */
@Data
@NoArgsConstructor
public class Algorithm implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String scene;
    private Boolean isStream;
    private DisplayName displayName;
}
