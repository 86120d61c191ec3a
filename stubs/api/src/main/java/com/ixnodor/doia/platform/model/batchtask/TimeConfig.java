// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.model.batchtask;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TimeConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long startTime;
    private Long endTime;
    private Long execStartTime;
    private String cycleUnit;
    private Integer cycleNumber;
    private String timeFrameUnit;
    private Integer timeFrameNumber;
    private Boolean nowExecute;

    public TimeConfig(Long startTime, Long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
