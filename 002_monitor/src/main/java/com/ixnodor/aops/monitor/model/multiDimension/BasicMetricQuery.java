package com.ixnodor.aops.monitor.model.multiDimension;

import com.ixnodor.aops.monitor.enums.multiDimension.AggFuncEnum;
import com.ixnodor.aops.monitor.model.DimensionConfig;
import lombok.Data;

import java.util.List;

/**
 * @description 聚合指标查询参数
 */
@Data
public class BasicMetricQuery {
    // 查询的指标名称
    private String queryName;
    // 聚合指标Key
    private String metricKey;
    // 聚合函数
    private AggFuncEnum aggFuncEnum;
    // 维度参数
    private DimensionConfig dimensionConfig;
    // 分组维度
    private List<List<String>> groupDimensions;
}
