// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.model.tuningBench;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of a synchronous algorithm call. status is "success", "warning" or an error;
 * data is a DetectionDrawingData (anomaly detection) or a ForecastDrawingData (other scenes).
 */
@Data
@NoArgsConstructor
public class TuningBenchResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String status;
    private String message_ZH;
    private Object data;
}
