/*
 * Holds the metric codes whose creation failed.
 */
package com.ixnodor.aops.metric.model.metadata;

import com.google.common.collect.Lists;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TemplateMetricResult implements Serializable {

    /**
     * Starts as an empty mutable list under the no-args constructor; the all-args constructor
     * replaces it, possibly with null.
     */
    private List<String> createFailMetricCode = Lists.newArrayList();

}
