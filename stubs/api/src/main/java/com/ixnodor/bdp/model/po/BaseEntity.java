// Stand-in for the BDP (DODB) big-data platform's Dubbo API (com.ixnodor.bdp), which no registry serves: only the members the services call.
package com.ixnodor.bdp.model.po;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Base of the platform's persisted objects.
 */
@Data
@NoArgsConstructor
public class BaseEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
}
