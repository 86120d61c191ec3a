/*
 * Submission result holding only the algorithm analysis ID, with Lombok-generated accessors.
 */
package com.ixnodor.aops.monitor.model.multiDimension;

import lombok.Data;

@Data
public class MultiDimensionAlgorithmSubmitResult {


    /**
     * 算法分析 id
     */
    private String algorithmAnalysisId;

}
