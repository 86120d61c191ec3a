// Stand-in for the BDP (DODB) big-data platform's Dubbo API (com.ixnodor.bdp), which no registry serves: only the members the services call.
package com.ixnodor.bdp.model.data;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How the platform's ClickHouse is deployed. A type other than Cluster means a single node.
 */
@Data
@NoArgsConstructor
public class ClickhouseClusterInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private ClickhouseClusterInfoType type;

    public enum ClickhouseClusterInfoType {
        Cluster
    }
}
