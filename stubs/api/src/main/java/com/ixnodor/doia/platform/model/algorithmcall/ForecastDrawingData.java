// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.model.algorithmcall;

import java.io.Serializable;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Drawing data of a forecasting call: lists of [timestamp, value] pairs.
 */
@Data
@NoArgsConstructor
public class ForecastDrawingData implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<List<Double>> seriesData;
    private List<List<Double>> fitBaseline;
    private List<List<Double>> fitUpper;
    private List<List<Double>> fitLower;
}
