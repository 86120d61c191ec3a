// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.model.vo;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A streaming algorithm task on one metric.
 */
@Data
@NoArgsConstructor
public class MetricStreamTaskVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer accountId;
    private String algorithmGenericId;
    private String sceneId;
    private String uniqueId;
    private String targetModel;
    private String metricKey;
    private Integer scope;
    private String targetNames;
    private String dimensionConfig;
    private Long intervalSecond;
    private String compareRule;
    private String title;
}
