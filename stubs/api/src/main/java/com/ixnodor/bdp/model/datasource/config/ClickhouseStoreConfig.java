// Stand-in for the BDP (DODB) big-data platform's Dubbo API (com.ixnodor.bdp), which no registry serves: only the members the services call.
package com.ixnodor.bdp.model.datasource.config;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ClickhouseStoreConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String clusterName;
    private Integer standardNode;
}
