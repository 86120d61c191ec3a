/*
 * Groups a list of template metric metadata under one metric model and model name, plus two
 * Boolean flags.
 */
package com.ixnodor.aops.metric.model.metadata;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TemplateMetricMetadataParam implements Serializable {

    private String metricModel;

    private String modelName;

    private List<TemplateMetricMetadata> templateMetricList;

    /**
     * Both flags are boxed, so each may be null.
     */
    private Boolean createMonitorRule;

    private Boolean createHealthConfig;

}
