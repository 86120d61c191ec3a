/*
 * Holds one judged monitoring point: its time and value, the rule and condition it was checked
 * against, the resulting level and normal flags, plus free-form extra fields. Lombok's @Data
 * generates the accessors, equals, hashCode and toString. The static convertLevel turns a level
 * label into an English level key using a fixed table filled once when the class loads.
 */
package com.ixnodor.aops.metric.model.monitorrule.alert;

import com.ixnodor.aops.metric.enums.monitorrule.CompareContentEnum;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricCondition;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Data
public class AlertDataPoint {
    protected long timestamp;
    protected Double value;
    protected Boolean isNoData;
    protected String targetName;
    protected String metricKey;
    protected String metricModel;
    protected String metricName;
    protected long monitorRuleId;
    protected int monitorRuleType;
    protected CompareContentEnum compareType;
    protected MetricCondition monitorCondition;
    protected double comparisonMetricValue;
    protected double metricValue;
    private String abnormalLevel; // 异常级别
    private int abnormalLevelValue; // 异常级别的值
    private Double monitorRuleAbnormalValue; // 用于表示触发值
    private Integer monitorRuleAbnormalCount;
    protected boolean normal; // 规则判断的结果
    protected boolean algorithmJudgeNormal;
    protected Map<String, Object> fields;
    /**
     * Jackson leaves metricHealth out of the serialized JSON when it is null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Double metricHealth;
    private String rawMetric;
    private List<JointAlertRuleData> jointAlertRuleDataList;
    private long judgeBeginTime;
    private String dimension;

    /**
     * Shared by every instance and only read after the static block fills it with seven labels.
     */
    private static Map<String, String> levelMap = new HashMap<>();

    static {
        levelMap.put("灾难", "disaster");
        levelMap.put("严重", "high");
        levelMap.put("中等", "average");
        levelMap.put("警告", "warning");
        levelMap.put("信息", "information");
        levelMap.put("未分类", "notClassified");
        levelMap.put("正常", "normal");
    }

    public AlertDataPoint() {}

    /**
     * Keeps the given fields map reference as is; rule, level and judgment members stay at their
     * defaults (false, zero or null).
     */
    public AlertDataPoint(long timestamp, Double value, Map<String, Object> fields) {
        this.timestamp = timestamp;
        this.value = value;
        this.fields = fields;
    }

    public static String convertLevel(String level){
        // Any label outside the seven keys, including null, yields null, because the map holds no
        // null key.
        if (!levelMap.containsKey(level)){
            return null;
        }
        return levelMap.get(level);
    }
}
