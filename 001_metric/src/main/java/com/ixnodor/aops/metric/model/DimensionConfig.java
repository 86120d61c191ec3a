package com.ixnodor.aops.metric.model;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 数据维度过滤配置
 * 包含维度列表和维度的过滤条件
 */

@ToString
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DimensionConfig implements Serializable {

    /**
     * 选择的维度列表
     */
    private List<String> dimensions;

    /**
     * 维度过滤条件
     */
    private List<DimensionCondition> dimensionConditions;
}
