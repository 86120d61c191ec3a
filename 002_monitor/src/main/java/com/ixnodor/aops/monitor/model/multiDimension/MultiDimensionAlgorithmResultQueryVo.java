/*
 * Query input naming an alert ID and an algorithm analysis ID, with accessors generated by Lombok
 * @Data.
 */
package com.ixnodor.aops.monitor.model.multiDimension;

import lombok.Data;

@Data
public class MultiDimensionAlgorithmResultQueryVo {


    /**
     * 监控告警ID
     */
    private String alertId;


    /**
     * 算法结果 id
     */
    private String algorithmAnalysisId;

}
