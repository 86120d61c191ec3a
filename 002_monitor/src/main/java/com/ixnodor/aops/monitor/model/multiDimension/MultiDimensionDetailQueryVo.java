/*
 * Lombok @Data holder for a detail request that pairs a normal and an abnormal time for one
 * metric, with its aggregation function and grouped dimensions.
 */
package com.ixnodor.aops.monitor.model.multiDimension;

import com.ixnodor.aops.monitor.enums.multiDimension.AggFuncEnum;
import com.ixnodor.aops.monitor.model.DimensionConfig;
import lombok.Data;

import java.util.List;

@Data
public class MultiDimensionDetailQueryVo {

    private String metricKey;

    private String dimensionTable;

    private AggFuncEnum aggFuncEnum;

    /**
     * Boxed Long, so it stays null when unset, unlike the primitive times in
     * MultiDimensionDbQuery.
     */
    private Long normalTime;

    private Long abnormalTime;

    private String metricInterval;

    private DimensionConfig dimensionConfig;

    /**
     * Each inner list holds one group of dimensions.
     */
    private List<List<String>> groupDimensions;
}
