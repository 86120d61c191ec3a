// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.model.filter;

import java.io.Serializable;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MetricAndTagFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private NoKeyFilter metricFilter;
    private List<Filter> tagsFilter;
}
