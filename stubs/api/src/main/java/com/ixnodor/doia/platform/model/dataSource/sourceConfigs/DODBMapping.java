// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.model.dataSource.sourceConfigs;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Source config of a data source that reads a DODB data store.
 */
@Data
@NoArgsConstructor
public class DODBMapping implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long dataStoreId;
}
