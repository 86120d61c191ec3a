/*
 * Lombok @Data holder for the parameters of one multi-dimension query: database, table, metric
 * key, time window, interval, aggregation function and dimensions.
 */
package com.ixnodor.aops.monitor.model.multiDimension;

import com.ixnodor.aops.monitor.model.DimensionConfig;
import lombok.Data;

import java.util.List;

@Data
public class MultiDimensionDbQuery {

    private String queryDb;

    private String queryTable;

    private String metricKey;

    private long startTime;

    private long endTime;

    private long intervalMs;

    private String aggFunction;

    private DimensionConfig dimensionConfig;

    private List<String> aggreDimension;

    private String aggreDimensionStr;

    //查询的tag条件
    private String tags = "";

}
