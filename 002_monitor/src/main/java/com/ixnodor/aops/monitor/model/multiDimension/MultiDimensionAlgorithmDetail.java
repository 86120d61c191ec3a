/*
 * Holds one scored dimension combination from a multi-dimension analysis, with its text
 * description.
 */
package com.ixnodor.aops.monitor.model.multiDimension;

import lombok.Data;

/**
 * 多维分析结果中的一个维度组合
 */
@Data
public class MultiDimensionAlgorithmDetail {

    /**
     * 维度标签(JSON)
     */
    private String metricTags;

    private Double score;

    private String desc;
}
