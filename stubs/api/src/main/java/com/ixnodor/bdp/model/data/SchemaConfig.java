// Stand-in for the BDP (DODB) big-data platform's Dubbo API (com.ixnodor.bdp), which no registry serves: only the members the services call.
package com.ixnodor.bdp.model.data;

import java.io.Serializable;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Schema of a data store (its columns).
 */
@Data
@NoArgsConstructor
public class SchemaConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<FieldDesc> fieldDescs;
}
