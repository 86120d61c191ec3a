// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.model;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of the metric-stream task calls. The callers only log it (as JSON), so it carries just a code and a message.
 */
@Data
@NoArgsConstructor
public class ResultEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String code;
    private String message;
}
