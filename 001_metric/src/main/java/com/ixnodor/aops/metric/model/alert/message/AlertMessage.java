/*
 * Builds the alert or recovery message for one monitor rule from the data points judged for a
 * metric. The static factory picks the primary point, plus a paired point for relevant rules, and
 * derives the level, rule type, rounded value and target fields from it. It then takes the
 * description either from the shared message template or, for joint rules, from the private joint
 * builder reading the point's per-metric joint results.
 */
package com.ixnodor.aops.metric.model.alert.message;

import com.ixnodor.aops.metric.configuration.AlertJudgeConfiguration;
import com.ixnodor.aops.metric.entity.message.AlertMessageTemplate;
import com.ixnodor.aops.metric.enums.monitorrule.MonitorRuleTypeEnum;
import com.ixnodor.aops.metric.enums.monitorrule.MonitorRuleTypeLanguageEnum;
import com.ixnodor.aops.metric.model.monitorrule.MonitorConfig;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRule;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleInfo;
import com.ixnodor.aops.metric.model.monitorrule.alert.AlertDataPoint;
import com.ixnodor.aops.metric.model.monitorrule.alert.JointAlertRuleData;
import com.ixnodor.aops.metric.util.MessageUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class AlertMessage {

    private static final Logger log = LoggerFactory.getLogger(AlertMessage.class);

    /**
     * Either "ok" for a recovery or the highest abnormal level among the points, converted by
     * AlertDataPoint.convertLevel.
     */
    private String level;
    private long ruleId;
    private String ruletype;
    private String description;
    /**
     * Kept on the object but left out of Jackson JSON output.
     */
    @JsonIgnore
    private String metricTargetName;
    private long timestamp;
    private double value;
    private String check;
    private String metricKey;
    private String checkName;
    private long sendBeginTime;
    private long judgeBeginTime;

    /**
     * Returns null when no primary point can be picked. For a non-relevant rule, an empty list
     * fails at get(0) instead.
     */
    public static AlertMessage getAlertMessage(String dimension, List<AlertDataPoint> alertDataPointList, String metricKey, MonitorRuleInfo monitorRuleInfo, MonitorRule monitorRule, AlertJudgeConfiguration alertJudgeConfiguration, Map<String,Object> targetDetailMap) {
        AlertMessage alertMessage = new AlertMessage();
        AlertDataPoint alertPoint = null, alertRelevantPoint = null;
        if (MonitorRuleTypeEnum.RELEVANT.getType() == monitorRule.getRuleType()) {
            // A point whose key matches metricKey is primary and any other becomes the relevant
            // point; with several of either, the last wins. Fewer than two points return null
            // inside the loop, and an empty list returns null at the check below.
            int listSize = alertDataPointList.size();
            for (AlertDataPoint alertDataPoint : alertDataPointList) {
                if (listSize < 2) {
                    return null;
                }
                if (metricKey.equals(alertDataPoint.getMetricKey())) {
                    alertPoint = alertDataPoint;
                } else {
                    alertRelevantPoint = alertDataPoint;
                }
            }
            if (alertPoint == null || alertRelevantPoint == null) {
                return null;
            }
            // Recovery of either paired metric marks the pair recovered, so the level becomes
            // "ok".
            if (alertPoint.isNormal() || alertRelevantPoint.isNormal()) {
                alertPoint.setNormal(true);
            }
        } else {
            alertPoint = alertDataPointList.get(0);
        }
        if (alertPoint == null) {
            return null;
        }
        if (!alertPoint.isNormal()) {
            // The level comes from the whole list: with level values 1 and 3, the point at 3 sets
            // the message level and is copied onto the primary point for the description.
            AlertDataPoint alertPointLevel = alertDataPointList.stream().max(Comparator.comparing(AlertDataPoint::getAbnormalLevelValue)).get();
            alertMessage.setLevel(AlertDataPoint.convertLevel(alertPointLevel.getAbnormalLevel()));
            alertPoint.setAbnormalLevel(alertPointLevel.getAbnormalLevel());
        } else {
            alertMessage.setLevel("ok");
        }
        // No-data rules carry no measured value, so value stays 0.0.
        if (MonitorRuleTypeEnum.NODATA.getType() == monitorRule.getRuleType()) {
            alertMessage.setRuletype(MessageUtils.getSingleByConfig(MonitorRuleTypeLanguageEnum.getByType(alertPoint.getMonitorRuleType())));
        } else {
            alertMessage.setRuletype(MessageUtils.getSingleByConfig(MonitorRuleTypeLanguageEnum.getByType(alertPoint.getMonitorRuleType())));
            if (ObjectUtils.isNotEmpty(alertPoint.getValue())) {
                // Rounds half up to the configured decimal count, e.g. 3.14159 with alertDecimal 2
                // gives 3.14.
                alertMessage.setValue(new BigDecimal(alertPoint.getValue().doubleValue()).setScale(alertJudgeConfiguration.getAlertDecimal(), BigDecimal.ROUND_HALF_UP).doubleValue());
            }
        }
        alertMessage.setRuleId(alertPoint.getMonitorRuleId());
        alertMessage.setMetricTargetName(alertPoint.getTargetName());
        alertMessage.setTimestamp(alertPoint.getTimestamp());
        alertMessage.setCheckName(alertPoint.getMetricName());
        // Both default to the judged metric; the joint branch below replaces them with the point's
        // own key.
        alertMessage.setCheck(metricKey);
        alertMessage.setMetricKey(metricKey);
        String description = "";
        if (MonitorRuleTypeEnum.JOINT.getType() != monitorRule.getRuleType()) {
            description = AlertMessageTemplate.getAlertMessageDescription(dimension,alertPoint, alertRelevantPoint, null, monitorRule, alertJudgeConfiguration, targetDetailMap);
        } else {
            description = getJointRuleAlertDescription(monitorRule, alertPoint);
            alertMessage.setMetricKey(alertPoint.getMetricKey());
            alertMessage.setCheck(alertPoint.getMetricKey());
        }
        log.info("AlertMessageTemplate getAlertMessageDescription point[{}] is", description);
        alertMessage.setDescription(description);
        return alertMessage;
    }

    /**
     * Starts from the bracketed target name, then lists either the recovered metrics or the fired
     * ones plus the overall joint level.
     */
    private static String getJointRuleAlertDescription(MonitorRule monitorRule, AlertDataPoint alertPoint) {
        log.debug("AlertMessage - getJointRuleAlertDescription  monitorRule={}，alertPoint ={}", monitorRule, alertPoint);
        MonitorConfig monitorConfig = monitorRule.getMonitorConfig();
        Integer triggerType = monitorConfig.getTriggerType();
        boolean flag = false;
        //是否仅单指标触发告警
        if (ObjectUtils.isEmpty(triggerType) || triggerType == 1) {
            flag = true;
        }
        List<JointAlertRuleData> jointAlertRuleDataList = alertPoint.getJointAlertRuleDataList();
        String description = "[" + alertPoint.getTargetName() + "]" + "的";
        if (alertPoint.isNormal()) {
            // With flag set, a metric counts as recovered when it has no abnormal level or its
            // reply alert state is 0. Without it, every metric name is listed with a 、 separator.
            for (JointAlertRuleData jointAlertRuleData : jointAlertRuleDataList) {
                if (flag) {
                    if (StringUtils.isEmpty(jointAlertRuleData.getAbnormalLevel())) {
                        description = (description + jointAlertRuleData.getMetricName() + "指标按照" + MonitorRuleTypeEnum.getByType(jointAlertRuleData.getRuleType()) + "告警恢复; ");
                    } else if (jointAlertRuleData.getReplyAlertState() == 0) {
                        description = (description + jointAlertRuleData.getMetricName() + "指标按照" + MonitorRuleTypeEnum.getByType(jointAlertRuleData.getRuleType()) + "告警恢复; ");
                    }
                } else {
                    description = (description + jointAlertRuleData.getMetricName() + "、");
                }
            }
            description = description + " 均未触发告警,该联合告警恢复。";
        } else {
            // With flag set, every metric is listed with its level, even an empty one; otherwise
            // only metrics with a level appear, e.g. cpu at level 2 but not mem with none.
            for (JointAlertRuleData jointAlertRuleData : jointAlertRuleDataList) {
                if (flag) {
                    description = (description + jointAlertRuleData.getMetricName() + "指标按照" + MonitorRuleTypeEnum.getByType(jointAlertRuleData.getRuleType()) + "触发" + jointAlertRuleData.getAbnormalLevel() + "级别告警;");
                } else if (StringUtils.isNotEmpty(jointAlertRuleData.getAbnormalLevel())) {
                    description = (description + jointAlertRuleData.getMetricName() + "指标按照" + MonitorRuleTypeEnum.getByType(jointAlertRuleData.getRuleType()) + "触发" + jointAlertRuleData.getAbnormalLevel() + "级别告警;");
                }
            }
            // This is the highest level, copied onto alertPoint by getAlertMessage.
            description = description + " 最终触发" + alertPoint.getAbnormalLevel() + "级别的联合告警。";
        }
        return description;
    }
}
