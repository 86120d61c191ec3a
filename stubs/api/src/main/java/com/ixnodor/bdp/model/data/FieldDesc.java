// Stand-in for the BDP (DODB) big-data platform's Dubbo API (com.ixnodor.bdp), which no registry serves: only the members the services call.
package com.ixnodor.bdp.model.data;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One column of a data store's schema.
 */
@Data
@NoArgsConstructor
public class FieldDesc implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
}
