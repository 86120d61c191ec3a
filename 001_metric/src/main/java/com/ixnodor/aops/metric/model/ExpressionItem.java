package com.ixnodor.aops.metric.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Binds an expression variable such as A to the data key it reads.
 */
@Data
@AllArgsConstructor
public class ExpressionItem {
    /**
     * 计算表达式key
     *
     * 例如 A,B,C 等任意可以唯一表示的字符
     */
    private String expression;
    /**
     * 数据的key
     *
     * 例如 ${dataSource}_${指标key}_${modelId}
     */
    private String key;
    /**
     * 后端指标id
     */
    private String metricCode;
}
