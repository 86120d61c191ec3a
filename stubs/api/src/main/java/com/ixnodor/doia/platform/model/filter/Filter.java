// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.model.filter;

import java.io.Serializable;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A condition on one tag: operator (E, NE, IN, ...), value(s) and tag key.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Filter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String operator;
    private Object value;
    private String key;
}
