/*
 * Serializable summary of one metric template: its id, code, key and name, with Lombok accessors
 * and constructors.
 */
package com.ixnodor.aops.metric.model.metadata;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TemplateMetricOverview implements Serializable {
    private Long metricTemplateId;
    private String metricCode;
    private String metricKey;
    private String metricName;

}
