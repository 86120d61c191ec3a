// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.model.batchtask;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AggConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String aggFunc;
    private Integer aggTimeNumber;
    private String aggTimeUnit;
}
