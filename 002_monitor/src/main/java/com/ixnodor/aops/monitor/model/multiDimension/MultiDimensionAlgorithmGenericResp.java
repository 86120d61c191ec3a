/*
 * Pairs an algorithm-generics name with its parameters held as one string; the constructor takes
 * them in that order.
 */
package com.ixnodor.aops.monitor.model.multiDimension;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * @description MultiDimensionAlgorithmGeneric的响应参数
 */
@Data
@AllArgsConstructor
public class MultiDimensionAlgorithmGenericResp {
    private String algorithmGenericsName;
    private String algorithmGenericsParameters;
}
