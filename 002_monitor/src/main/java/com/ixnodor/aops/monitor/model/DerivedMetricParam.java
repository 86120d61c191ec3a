/*
 * Turns a derived metric's computeFormula into an aggregate expression and collects the metric
 * codes it reads. initCompoundParam passes the formula through replaceLongestFirst twice. The
 * first pass swaps each raw metric key for a KEY@ placeholder. The second swaps each placeholder
 * for an aggregate over the rows whose metric_key equals that metric's code. The remaining fields
 * are query inputs that travel alongside.
 */
package com.ixnodor.aops.monitor.model;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 衍生指标查询参数
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class DerivedMetricParam {
    // 衍生指标ID
    private Long id;

    // 衍生指标编号
    private String metricCode;

    // 衍生指标名称
    private String metricName;

    // 聚合粒度
    private long intervalMs;

    // 时间函数和聚合函数
    private String aggFunction;

    // 指标所属二级资源类型
    private String targetModel;

    // 原始指标Key
    private String metricKey;

    // 目标资源名称
    private List<String> targetNames;

    // 计算公式
    // 例如：(m(cpu_platform_com_metric_memUsedPerc) + m(cpu_platform_com_metric_cpuUsedPerc)) / 2
    private String computeFormula;

    // 原始指标配置信息
    private List<MetricInfo> metrics;

    // 指标表达式
    // 例如：(sum(if(metric_key = 'cpu_platform_com_metric_memUsedPerc', metric_value, null)) + sum(if(metric_key = 'cpu_platform_com_metric_cpuUsedPerc', metric_value, null))) / 2
    private String compoundMetricExpression;

    // 原始指标列表
    private List<String> metricKeys;

    // KPI tag
    private String tags = "";

    // 开始时间（毫秒）
    private long startTime;

    // 截止时间（毫秒）
    private long endTime;

    // kpi类型
    private int metricType;

    // 上次触发时间
    private Long triggerLastTime;

    // 时间聚合函数
    private String timeAggFunction;

    /**
     * 初始化参数
     */
    public void initCompoundParam() {
        // With no metrics nothing is touched, so compoundMetricExpression and metricKeys keep what
        // they held before, which is null on a new object.
        if (CollectionUtils.isNotEmpty(metrics)) {
            this.metricKeys = Lists.newArrayList();
            // 1. 替换公式中的原始指标为Key（KEY@ + 大写的原始指标key）
            String compoundMetricExpression = this.computeFormula;
            Map<String, String> placeholders = new LinkedHashMap<>();
            for (MetricInfo m : metrics) {
                // getKey must be non-null here. Keys that differ only in case share one
                // placeholder, and putIfAbsent keeps the first mapping for a repeated key.
                String s = m.getKey().toUpperCase();
                String replaceKey = "KEY@" + s;
                placeholders.putIfAbsent(m.getKey(), replaceKey);
                // The key is rewritten in place, so each MetricInfo leaves this loop holding its
                // placeholder, which the next loop uses to look up expansions.
                m.setKey(replaceKey);
            }
            // computeFormula must be non-null because it goes to a matcher, and text that matches
            // no key is copied through unchanged.
            compoundMetricExpression = replaceLongestFirst(compoundMetricExpression, placeholders);

            // 2.替换公式中的key为 聚合函数(if(metric_key = '**', metric_value, null))
            Map<String, String> expansions = new LinkedHashMap<>();
            for (MetricInfo m : metrics) {
                StringBuilder expression = new StringBuilder();
                // Metrics that share a placeholder get a single expansion, built from the first
                // one's aggFunction and metricCode.
                expansions.putIfAbsent(m.getKey(),
                        expression.append(m.getAggFunction())
                                .append("(if(metric_key = '")
                                .append(m.getMetricCode())
                                .append("', metric_value, null))")
                                .toString());
                // Every metric adds its code in metrics order, duplicates included.
                metricKeys.add(m.getMetricCode());
            }
            compoundMetricExpression = replaceLongestFirst(compoundMetricExpression, expansions);
            this.compoundMetricExpression = compoundMetricExpression;
        }

    }

    /**
     * Replaces each occurrence of any map key in one left-to-right scan, so text added by a
     * replacement is never scanned again. Where keys overlap, the longest key at a position wins:
     * with a→X and ab→Y, "a + ab" becomes "X + Y" and not "X + Xb".
     */
    private static String replaceLongestFirst(String text, Map<String, String> replacements) {
        List<String> keys = Lists.newArrayList(replacements.keySet());
        // Regex alternation takes the first branch that matches, so sorting by descending length
        // lets longer keys win. Keys of equal length keep map order because List.sort is stable.
        keys.sort((a, b) -> Integer.compare(b.length(), a.length()));
        StringBuilder alternation = new StringBuilder();
        for (String k : keys) {
            if (alternation.length() > 0) {
                alternation.append('|');
            }
            // Quoting makes dots, brackets and other regex characters in a key match literally.
            alternation.append(Pattern.quote(k));
        }
        Matcher matcher = Pattern.compile(alternation.toString()).matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // The matched text is always one of the keys, so the lookup finds a value.
            // quoteReplacement stops a $ or \ in that value from being read as a group reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacements.get(matcher.group())));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

}
