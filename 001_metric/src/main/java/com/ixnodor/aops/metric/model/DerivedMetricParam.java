/*
 * Carries the settings of one derived or compound metric run: identity, time window, aggregation,
 * target, filters and storage layout. initCompoundParam turns each base metric in metrics into one
 * conditional aggregation expression, collected in expressionItemList, and records its code in
 * metricKeys. Callers therefore invoke it after metrics is set and before reading those lists.
 * escapeLiteral makes each code fit inside a single-quoted literal. tags, triggerLastTime and
 * expressionItemList start as an empty string, zero and an empty list rather than null.
 */
package com.ixnodor.aops.metric.model;

import com.google.common.collect.Lists;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description: 自定义指标计算参数
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@ToString
public class DerivedMetricParam {

    /**
     * 指标模型ID
     */
    private Long id;

    /**
     * 指标模型code
     */
    private String metricCode;

    /**
     * 指标模型名称
     */
    private String metricName;

    /**
     * 定时任务配置的执行时间间隔
     */
    private long intervalMs;

    /**
     * 聚合函数
     */
    private String aggFunction;

    /**
     * 目标模型
     */
    private String targetModel;

    /**
     * 监控目标集合
     */
    private String metricKey;

    /**
     * 监控目标名称集合
     */
    private List<String> targetNames;

    /**
     * 计算公式
     */
    private String computeFormula;

    /**
     * 复合指标用到的基础指标
     */
    private List<MetricInfo> metrics;

    /**
     * 复合指标计算表达式
     */
    private String compoundMetricExpression;

    /**
     * 复合指标的基础指标metricCode集合
     */
    private List<String> metricKeys;

    /**
     * 标签 每个01组成的字符串，如：1110001110,与标签列表1~10顺序一致，1表示选中， 0表示未选中
     */
    private String tags = "";

    /**
     * 计算开始时间（毫秒级时间戳,本次计算的开始时间）
     */
    private long startTime;

    /**
     * 计算结束时间
     */
    private long endTime;

    /**
     * 指标类型，自定义指标定为0，复合指标定为1
     */
    private int metricType;

    /**
     * 上一次执行时间，毫秒级时间戳
     */
    private Long triggerLastTime = 0L;

    /**
     * 时间聚合函数
     */
    private String timeAggFunction;

    /**
     * 关联调用链ID列表
     */
    private List<String> callChainIds;

    /**
     * 数据维度过滤配置项
     */
    private DimensionConfig dimensionConfig;


    /**
     * metric参数实体列表
     */
    private List<ExpressionItem> expressionItemList = Lists.newArrayList();

    /**
     * 资源层指标源表
     */
    private String monitorMetricOriginTable;

    /**
     * 数据表的存储结构 1 数字格式 2 字符格式
     */
    private Integer tableType;

    /**
     * 数据源中原始指标的主键
     */
    private List<String> primaryKeys;

    /**
     * 初始化复合指标所需参数
     */
    public void initCompoundParam() {
        // 处理复合类型需要的参数
        if(CollectionUtils.isNotEmpty(metrics)) {
            // Both lists are rebuilt on every call, so calling twice does not duplicate entries.
            // With null or empty metrics, both lists keep their previous values.
            metricKeys = Lists.newArrayList();
            expressionItemList = Lists.newArrayList();
            // 组装参数
            for (MetricInfo m : metrics) {
                StringBuilder expression = new StringBuilder();
                // For aggFunction sum and code cpu this yields sum(if(metric_key = 'cpu',
                // metric_value, null)), which aggregates only the rows of that base metric.
                expression.append(m.getAggFunction()).append("(if(metric_key = '").append(escapeLiteral(m.getMetricCode())).append("', metric_value, null))");
                // Entries follow the order of metrics, so they line up index for index with
                // metricKeys.
                expressionItemList.add(new ExpressionItem(expression.toString(), m.getKey(), m.getMetricCode()));
                metricKeys.add(m.getMetricCode());
            }
        }
    }

    /**
     * 转义字符串字面量中的反斜杠和单引号
     */
    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        // Both characters are doubled, so a'b\c becomes a''b\\c.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
