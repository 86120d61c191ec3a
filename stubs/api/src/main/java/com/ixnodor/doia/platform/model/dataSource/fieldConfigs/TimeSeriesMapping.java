// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.model.dataSource.fieldConfigs;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Maps the time-series roles onto the column names of the data source.
 */
@Data
@NoArgsConstructor
public class TimeSeriesMapping implements Serializable {
    private static final long serialVersionUID = 1L;

    private String model;
    private String metric;
    private String target;
    private String tags;
    private String time;
    private String value;
}
