/*
 * Lombok @Data holder for the graph series of one dimension tag set, with its normal and abnormal
 * values, change rate and contribution rate.
 */
package com.ixnodor.aops.monitor.model.multiDimension;

import com.ixnodor.aops.monitor.model.MetricGraph;
import lombok.Data;

import java.util.List;

@Data
public class MultiDimensionGraphDetail {

    //维度的tag标识
    private String metricTags;

    private List<MetricGraph> result;

    private Double normalValue;

    private Double abnormalValue;

    private Double changeRate;

    private Double contributionRate;

}
