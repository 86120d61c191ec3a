/*
 * Builds the text of one alert or recovery notification for a monitored data point. The static
 * getAlertMessageDescription fills a new instance of this bean with values chosen by rule type and
 * by whether the point is normal. It then picks the template content: the custom text from
 * MonitorRuleInfo, else from MonitorRule, else the default message that MessageTemplateEnum maps
 * to a message code. That content is rendered with Beetl, with the bean, the parsed dimension map
 * and the target detail map bound as "alert", "dimension" and "ci". Any render failure is logged
 * and yields an empty string.
 */
package com.ixnodor.aops.metric.entity.message;

import com.alibaba.fastjson.JSON;
import com.ixnodor.aops.metric.configuration.AlertJudgeConfiguration;
import com.ixnodor.aops.metric.enums.message.MessageTemplateEnum;
import com.ixnodor.aops.metric.enums.monitorrule.AlertLevelLanguageEnum;
import com.ixnodor.aops.metric.enums.monitorrule.MonitorRuleTypeEnum;
import com.ixnodor.aops.metric.model.monitorrule.MonitorAlertLevel;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRule;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleInfo;
import com.ixnodor.aops.metric.model.monitorrule.alert.AlertDataPoint;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricComparionCondition;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricCondition;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricFixedThresholdCondition;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricRelevantCondition;
import com.ixnodor.aops.metric.util.MessageUtils;
import com.ixnodor.aops.metric.util.TimeIntervalUtils;
import com.ixnodor.aops.metric.util.TimeSwitchUtil;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import liquibase.util.StringUtils;

import lombok.Data;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.util.Strings;
import org.beetl.core.Template;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Instances are bound as "alert" in the rendered template, so the Lombok-generated property names
 * are the names template content can refer to; renaming a field breaks templates that use it. The
 * static method builds its own instance per call rather than using the Spring bean.
 */
@Data
@Component
public class AlertMessageTemplate {
    private static final Logger log = LoggerFactory.getLogger(AlertMessageTemplate.class);

    /**
     * Copied from the "ci_name" entry of the target detail map via String.valueOf, so a missing
     * entry becomes the text "null".
     */
    private String targetName;

    private String metricName;

    private String relevantMetricName;

    /**
     * Filled from the condition's total count for threshold, comparison, algorithm and relevant
     * alerts; left null for recoveries and no-data alerts.
     */
    private Integer totalCount;

    private String value;

    private String relevantValue;

    protected String comparisonMetricValue;

    protected String metricValue;

    /**
     * For threshold alerts this is the condition's abnormal count; for algorithm alerts it is the
     * rule's abnormal value truncated to an int.
     */
    private Integer abnormalCount;

    /**
     * Holds the comparison window after getChineseStr, so it may hold unit words instead of unit
     * letters.
     */
    private String timeWindow;

    private String offsetTime;

    private String agg;

    private String comparator;

    private String relevantComparator;

    /**
     * "ok" for ordinary recoveries; a localized level name for alerts and for no-data recoveries
     * that carry an abnormal level.
     */
    private String level;

    private Double ruleValue;

    private Double relevantRuleValue;

    private String dateTime;

    /**
     * Human-readable duration built from the no-data point's value read as seconds.
     */
    private String noDataTimeWindow;

    /**
     * Threshold of the alert level entry whose level equals the point's abnormal level; null when
     * none matches.
     */
    private Double currThreshold;

    private String rawMetric;


    /**
     * Expects non-null point and targetDetailMap, and a non-null alertRelevantPoint for RELEVANT
     * rules on both the alert and recovery paths. monitorRuleInfo takes precedence over
     * monitorRule as the source of custom templates.
     */
    public static String getAlertMessageDescription(String dimension, AlertDataPoint point, AlertDataPoint alertRelevantPoint, MonitorRuleInfo monitorRuleInfo, MonitorRule monitorRule,
                                                    AlertJudgeConfiguration alertJudgeConfiguration,Map<String, Object> targetDetailMap){
        AlertMessageTemplate alertMessageTemplate = new AlertMessageTemplate();
        alertMessageTemplate.setTargetName(String.valueOf(targetDetailMap.get("ci_name")));
        alertMessageTemplate.setMetricName(point.getMetricName());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The timestamp is converted to a Long and formatted as epoch milliseconds in the JVM
        // default time zone. A local formatter is used because SimpleDateFormat keeps mutable
        // state and must not be shared between threads.
        alertMessageTemplate.setDateTime(format.format(Long.valueOf(point.getTimestamp())));

        int ruleType = point.getMonitorRuleType();

        // These two settings are passed together to every TimeIntervalUtils.getValue call below,
        // so all numeric values in one message are formatted the same way.
        int alertDecimal = alertJudgeConfiguration.getAlertDecimal();
        int alertEffectiveDecimal = alertJudgeConfiguration.getAlertEffectiveDecimal();

        String alertTemplateContent = "";
        String recoverTemplateContent = "";
        // When both rule objects are null, both contents stay empty and the default message for
        // the chosen template type is used.
        if (monitorRuleInfo != null) {
            alertTemplateContent = monitorRuleInfo.getAlertTemplateContent();
            recoverTemplateContent = monitorRuleInfo.getRecoverTemplateContent();
        } else if (monitorRule != null) {
            alertTemplateContent = monitorRule.getAlertTemplateContent();
            recoverTemplateContent = monitorRule.getRecoverTemplateContent();
        }

        // Each branch below must set this before rendering; the default template lookup and
        // getTemplate both depend on it.
        MessageTemplateEnum templateEnum = null;

        String alertTemplate = "";
        if (point.isNormal()) {
            alertMessageTemplate.setLevel("ok");
            // A no-data recovery needs none of the value fields set on the other recovery paths;
            // only the level and template type are chosen.
            if (MonitorRuleTypeEnum.getByType(ruleType) == MonitorRuleTypeEnum.NODATA) {
                // 无数据恢复时，级别沿用数据点的告警级别
                if(ObjectUtils.isNotEmpty(point.getAbnormalLevel())){
                    alertMessageTemplate.setLevel(MessageUtils.getSingleByConfig(AlertLevelLanguageEnum.getByLevel(point.getAbnormalLevel())));
                }
                // 如果当前数据点恢复则用这个模板
                templateEnum = MessageTemplateEnum.NODATA_RECOVERY;
            } else {
                if (MonitorRuleTypeEnum.getByType(ruleType) == MonitorRuleTypeEnum.RELEVANT) {
                    alertMessageTemplate.setRelevantMetricName(alertRelevantPoint.getMetricName());
                    alertMessageTemplate.setRelevantValue(TimeIntervalUtils.getValue(alertRelevantPoint.getValue(), alertEffectiveDecimal, alertDecimal));
                    templateEnum = MessageTemplateEnum.RELEVANT_RECOVERY;
                } else if (MonitorRuleTypeEnum.getByType(ruleType) == MonitorRuleTypeEnum.COMPARION) {
                    templateEnum = MessageTemplateEnum.COMPARISON_RECOVERY;
                    // The cast assumes comparison rules always carry a MetricComparionCondition; a
                    // null condition is only logged, leaving rule value, window, offset,
                    // comparator and aggregation unset.
                    MetricComparionCondition comparionCondition = (MetricComparionCondition) point.getMonitorCondition();
                    alertMessageTemplate.setMetricValue(TimeIntervalUtils.getValue(point.getMetricValue(), alertEffectiveDecimal, alertDecimal));
                    alertMessageTemplate.setComparisonMetricValue(TimeIntervalUtils.getValue(point.getComparisonMetricValue(), alertEffectiveDecimal, alertDecimal));
                    if (!Objects.isNull(comparionCondition)) {
                        // The reported rule value is the smallest non-null level threshold, e.g.
                        // levels 10, null and 30 give 10. It requires at least one level with a
                        // non-null value.
                        double asDouble = comparionCondition.getMonitorAlertLevelList().stream().filter(v -> v.getValue() != null).mapToDouble(MonitorAlertLevel::getValue).min().getAsDouble();
                        alertMessageTemplate.setRuleValue(asDouble);
                        alertMessageTemplate.setTimeWindow(getChineseStr(comparionCondition.getTimeWindow()));
                        alertMessageTemplate.setOffsetTime(getChineseStr(comparionCondition.getOffsetTime()));
                        alertMessageTemplate.setComparator(MessageUtils.getSingleByConfig(comparionCondition.getCompareRule().getComparator()));
                        alertMessageTemplate.setAgg(MessageUtils.getSingleByConfig(comparionCondition.getAgg().getDesc()));
                    }else{
                        log.error("the COMPARISON_RECOVERY monitor condition is null");
                    }
                } else {
                    // 如果当前数据点恢复则用这个模板
                    templateEnum = MessageTemplateEnum.RECOVERY;
                }
                log.info("AlertMessageTemplate getAlertMessageDescription point[{}] is" , point.toString());
                // Set for every non-no-data recovery, including relevant and comparison ones,
                // after their specific fields.
                alertMessageTemplate.setValue(TimeIntervalUtils.getValue(point.getValue(), alertEffectiveDecimal, alertDecimal));
            }

            // An empty recover template picked above selects the default message for
            // templateEnum. Otherwise that content is rendered.
            if (Strings.isEmpty(recoverTemplateContent)) {
                long messageCode = MessageTemplateEnum.getDefaultTemplate(templateEnum);
                alertTemplate = MessageUtils.getSingleByConfig(messageCode);
            } else {
                alertTemplate = recoverTemplateContent;
            }
        } else {
            // 这个地方是根据rule type 不一样， condition 表达式也不同
            MetricCondition metricCondition = point.getMonitorCondition();
            // The rule type decides the condition subtype for each cast, and so which fields the
            // template can use; a rule type with no case leaves templateEnum null.
            switch (MonitorRuleTypeEnum.getByType(ruleType)) {
                case THRESHOLD:
                    MetricFixedThresholdCondition metricFixedThresholdCondition = (MetricFixedThresholdCondition) metricCondition;
                    alertMessageTemplate.setAbnormalCount(metricFixedThresholdCondition.getAbnormalCount());
                    alertMessageTemplate.setTotalCount(metricCondition.getTotalCount());
                    templateEnum = MessageTemplateEnum.THRESHOLD;
                    alertMessageTemplate.setValue(TimeIntervalUtils.getValue(point.getValue(), alertEffectiveDecimal, alertDecimal));

                    break;
                case COMPARION:
                    MetricComparionCondition comparionCondition = (MetricComparionCondition) metricCondition;
                    templateEnum = MessageTemplateEnum.COMPARISON;
                    alertMessageTemplate.setTotalCount(metricCondition.getTotalCount());
                    alertMessageTemplate.setValue(TimeIntervalUtils.getValue(point.getValue(), alertEffectiveDecimal, alertDecimal));
                    alertMessageTemplate.setMetricValue(TimeIntervalUtils.getValue(point.getMetricValue(), alertEffectiveDecimal, alertDecimal));
                    alertMessageTemplate.setComparisonMetricValue(TimeIntervalUtils.getValue(point.getComparisonMetricValue(), alertEffectiveDecimal, alertDecimal));

                    // For comparison and relevant alerts the reported rule value is the rule's
                    // abnormal value carried on the point, not a level threshold.
                    alertMessageTemplate.setRuleValue(point.getMonitorRuleAbnormalValue());
                    alertMessageTemplate.setTimeWindow(getChineseStr(comparionCondition.getTimeWindow()));
                    alertMessageTemplate.setOffsetTime(getChineseStr(comparionCondition.getOffsetTime()));
                    alertMessageTemplate.setComparator(MessageUtils.getSingleByConfig(metricCondition.getCompareRule().getComparator()));
                    alertMessageTemplate.setAgg(MessageUtils.getSingleByConfig(comparionCondition.getAgg().getDesc()));
                    break;
                case ALGORITHM:
                    templateEnum = MessageTemplateEnum.ALGORITHM;
                    // intValue truncates, so an abnormal value of 3.7 is reported as 3.
                    alertMessageTemplate.setAbnormalCount(point.getMonitorRuleAbnormalValue().intValue());
                    alertMessageTemplate.setTotalCount(metricCondition.getTotalCount());
                    alertMessageTemplate.setValue(TimeIntervalUtils.getValue(point.getValue(), alertEffectiveDecimal, alertDecimal));
                    break;
                case RELEVANT:
                    MetricRelevantCondition relevantCondition = (MetricRelevantCondition) metricCondition;
                    alertMessageTemplate.setTotalCount(metricCondition.getTotalCount());
                    alertMessageTemplate.setComparator(MessageUtils.getSingleByConfig(relevantCondition.getCompareRule().getDesc()));
                    alertMessageTemplate.setRuleValue(point.getMonitorRuleAbnormalValue());
                    alertMessageTemplate.setRelevantMetricName(alertRelevantPoint.getMetricName());
                    alertMessageTemplate.setRelevantRuleValue(alertRelevantPoint.getMonitorRuleAbnormalValue());
                    alertMessageTemplate.setRelevantValue(TimeIntervalUtils.getValue(alertRelevantPoint.getValue(), alertEffectiveDecimal, alertDecimal));
                    alertMessageTemplate.setRelevantComparator(MessageUtils.getSingleByConfig(relevantCondition.getRelevantCompareRule().getDesc()));
                    alertMessageTemplate.setValue(TimeIntervalUtils.getValue(point.getValue(), alertEffectiveDecimal, alertDecimal));
                    templateEnum = MessageTemplateEnum.RELEVANT;
                    break;
                case NODATA:
                    templateEnum = MessageTemplateEnum.NODATA;
                    // The no-data point's value is read as seconds and turned into a duration
                    // string.
                    alertMessageTemplate.setNoDataTimeWindow(TimeSwitchUtil.secondToTime(point.getValue().longValue()));
                    break;
                default:
                    break;
            }

            // Without an abnormal level on the point, an alert message leaves level null.
            if(ObjectUtils.isNotEmpty(point.getAbnormalLevel())){
                alertMessageTemplate.setLevel(MessageUtils.getSingleByConfig(AlertLevelLanguageEnum.getByLevel(point.getAbnormalLevel())));
            }

            // Each matching level entry overwrites currThreshold, so the last match in list order
            // wins. item.getLevel() must be non-null for the equals call.
            if(metricCondition!=null){
                List<MonitorAlertLevel> monitorAlertLevelList = metricCondition.getMonitorAlertLevelList();
                monitorAlertLevelList.forEach(item ->{
                    if(item.getLevel().equals(point.getAbnormalLevel())){
                        alertMessageTemplate.setCurrThreshold(item.getValue());
                    }
                });
            }

            // An empty alert template picked above selects the default message for templateEnum.
            // Otherwise that content is rendered.
            if (Strings.isEmpty(alertTemplateContent)) {
                long messageCode = MessageTemplateEnum.getDefaultTemplate(templateEnum);
                alertTemplate = MessageUtils.getSingleByConfig(messageCode);
            } else {
                alertTemplate = alertTemplateContent;
            }

            // Copied only when non-empty, so an empty raw metric stays null in the bound bean.
            if(Strings.isNotEmpty(point.getRawMetric())){
                alertMessageTemplate.setRawMetric(point.getRawMetric());
            }

        }

        String renderString = "";
        log.info("start to render template {} ", JSON.toJSONString(alertMessageTemplate));
        try {
            // The dimension arrives as Java-escaped JSON and is unescaped first, e.g.
            // {\"host\":\"a\"} becomes {"host":"a"}. A parse error here is caught below like a
            // render error.
            Map<String, Object> dimensionMap = (Map<String, Object>) JSON.parseObject(StringEscapeUtils.unescapeJava(dimension), Map.class);
            // Both custom content and default messages are compiled here, so a syntax error in
            // custom template content only surfaces at render time.
            Template template = templateEnum.getTemplate(alertTemplate, null);
            template.binding("alert", alertMessageTemplate);
            template.binding("dimension", dimensionMap);
            // The whole target detail map is exposed, so templates can read any target attribute,
            // not only ci_name.
            template.binding("ci", targetDetailMap);
            renderString = template.render();
            log.info("the monitor render is {} ", renderString);
        } catch (Exception e) {
            log.error("the monitor render error", e);
        }
        return renderString;
    }

    /**
     * Localizes duration units unless the configured language is en_US. "zh_CN" and any other
     * value replace every unit letter, e.g. "1h30m" becomes "1小时30分钟" and "2M" becomes "2月".
     * Replacement is case-sensitive, so "m" and "M" map to different words. The inserted Chinese
     * text has no Latin letters for later replacements to hit. Null or empty input is returned
     * unchanged without reading the language setting.
     */
    private static String getChineseStr(String enStr) {
        if (StringUtils.isNotEmpty(enStr)) {
            String languageConfig = MessageUtils.getLanguageByConfig();
            switch (languageConfig) {
                case "en_US":
                    return enStr;
                case "zh_CN":
                default:
                    return enStr.replace("m","分钟").replace("h","小时").replace("w","周").replace("M","月").replace("d","天");

            }
        }
        return enStr;
    }
}
