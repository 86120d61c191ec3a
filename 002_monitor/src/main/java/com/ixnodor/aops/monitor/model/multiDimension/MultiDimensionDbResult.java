/*
 * Lombok @Data holder for one metric result row: key, type, tags, time span, dimension config and
 * value.
 */
package com.ixnodor.aops.monitor.model.multiDimension;

import com.ixnodor.aops.monitor.model.DimensionConfig;
import lombok.Data;

@Data
public class MultiDimensionDbResult {

    private String metricKey;

    private String metricType;

    private long metricTime;

    private long endTime;

    private String metricTags;

    private DimensionConfig dimensionConfig;

    private Double metricValue;

}
