// Stand-in for the BDP (DODB) big-data platform's Dubbo API (com.ixnodor.bdp), which no registry serves: only the members the services call.
package com.ixnodor.bdp.model;

import java.io.Serializable;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Search condition: objects carrying any of these tag names.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class QueryTagNamesList implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<String> tagNames;
}
