/*
 * Generates SQL INSERT statements for monitor template metrics and metric groups from a CSV
 * export, and prints them to standard output. The static block builds a template-name-to-id map.
 * main reads every CSV row, skips the first row as a header, and gives each distinct group name a
 * sequential id the first time it appears. It then prints one metric INSERT per batch of up to 20
 * CSV rows, and finally one group INSERT covering all groups. ruleConfig turns a row's rule
 * columns into a JSON rule, seeding algorithm rules from the preset JSON constants.
 */
package com.ixnodor.aops.metric.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.text.csv.CsvData;
import cn.hutool.core.text.csv.CsvReader;
import cn.hutool.core.text.csv.CsvRow;
import cn.hutool.core.text.csv.CsvUtil;

import com.ixnodor.aops.metric.enums.monitorrule.CompareRuleEnum;
import com.ixnodor.aops.metric.model.monitorrule.MonitorAlertLevel;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricAlgorithmCondition;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricFixedThresholdCondition;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.apache.commons.lang.StringUtils;
import org.beetl.core.Configuration;
import org.beetl.core.GroupTemplate;
import org.beetl.core.resource.StringTemplateResourceLoader;

public class MetricTemplateDataSqlUtil {
    @SuppressWarnings("unused")
    private static GroupTemplate groupTemplate;
    /**
     * JSON object mapping each template display name to its numeric template id. The static block
     * parses it into templateIdMap. Column 0 of every CSV row is looked up against these keys.
     */
    private static final String templateIdMapString = "{\"linux主机\":1,\"windows主机\":2,\"aix主机\":3,\"db2\":4,\"oracle\":5,\"mysql\":6,\"rabbitmq\":7,\"redis\":8,\"kafka\":9,\"tomcat\":10,\"es\":11,\"nginx\":12,\"服务\":13,\"应用\":14}";
    /**
     * Shared by both append methods. A template name missing from the map yields null, which
     * StringBuilder writes into the SQL as the text null.
     */
    private static Map<String, Long> templateIdMap = Maps.newHashMap();
    /**
     * Prefix for each batch of metric rows. The value tuples appended after it must follow this
     * column order exactly, from template_id through modified_time.
     */
    private static final String INSERT_TEMPLATE_METRIC_SUB_SQL = "INSERT INTO tbl_monitor_template_metric (template_id, group_id, metric_key, metric_code, metric_name, metric_rule, health_conf, metric_interval, metric_level, metric_type, metric_attribute, description, creation_time, modified_time) VALUES ";
    /**
     * Prefix for the single group INSERT. Each tuple is (id, name, template_id, description), with
     * description always written as an empty string.
     */
    private static final String INSERT_TEMPLATE_METRIC_GROUP = "INSERT INTO cw_monitor.tbl_monitor_template_metric_group (id, name, template_id, description) VALUES ";
    /**
     * Preset algorithm condition JSON. ruleConfig parses it for the dynamic-baseline rule type and
     * then overwrites its alert levels, total count and compare rule. The nested parametersJson is
     * escaped so that it stays a JSON string inside the JSON.
     */
    private static final String BASELINE_CONDITION = "{\"compareRule\":\"GT\",\"totalCount\":1,\"monitorAlertLevelList\":[{\"level\":\"灾难\",\"value\":1.0,\"betweenValues\":null},{\"level\":\"严重\",\"value\":null,\"betweenValues\":null},{\"level\":\"中等\",\"value\":null,\"betweenValues\":null},{\"level\":\"警告\",\"value\":null,\"betweenValues\":null}],\"algorithm\":\"BASELINE\",\"isDefault\":null,\"algorithmName\":\"动态基线预测\",\"name\":\"动态基线预测默认\",\"algorithmVersion\":\"2.1\",\"algorithmStr\":\"动态基线预测\",\"algorithmScene\":\"forecasting\",\"interfaceType\":0,\"algorithmPrimaryId\":\"132053188869500034\",\"algorithmEnglishName\":\"Dynamic Baseline Forecast\",\"parametersJson\":\"[{\\\\\\\"name\\\\\\\":\\\\\\\"bound_scaling\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"1.0\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"changepoint_prior_scale\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"0.05\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"changepoint_range\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"0.8\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"check_param\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"True\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"daily_seasonality\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"-1\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"data_name\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"value\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"date_name\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"timestamp\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"forecast_period\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"24h\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"growth\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"linear\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"holidays_prior_scale\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"10.0\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"interval_width\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"0.997\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"kurtoisi_degree\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"0\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"kurtoisi_scaling\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"ENLARGE\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"merge_mode\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"origin\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"n_changepoints\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"25\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"seasonality_mode\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"additive\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"seasonality_prior_scale\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"10.0\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"sigma_num\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"2.0\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"train_grain\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"5min\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"training_days\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"14d\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"uncertainty_samples\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"300\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"weekly_seasonality\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"-1\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"yearly_seasonality\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"-1\\\\\\\"}]\",\"algorithmSceneId\":\"0\"}";
    /**
     * Preset algorithm condition JSON, used by ruleConfig for both the automatic-threshold and
     * segmented-threshold rule types.
     */
    private static final String VALVE_CONDITION = "{\"compareRule\":\"GT\",\"totalCount\":1,\"monitorAlertLevelList\":[{\"level\":\"灾难\",\"value\":1,\"betweenValues\":null},{\"level\":\"严重\",\"value\":null,\"betweenValues\":null},{\"level\":\"中等\",\"value\":null,\"betweenValues\":null},{\"level\":\"警告\",\"value\":null,\"betweenValues\":null}],\"algorithm\":\"VALVE\",\"isDefault\":null,\"algorithmName\":\"自动阈值检测\",\"name\":\"自动阈值默认\",\"algorithmVersion\":\"2.0\",\"algorithmStr\":\"自动阈值检测\",\"algorithmScene\":\"anomaly_detection\",\"interfaceType\":0,\"algorithmPrimaryId\":\"132053188827556994\",\"algorithmEnglishName\":\"Auto Value Detect\",\"parametersJson\":\"[{\\\\\\\"name\\\\\\\":\\\\\\\"bi_direction\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"True\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"check_param\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"True\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"data_name\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"value\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"date_name\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"timestamp\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"detrend\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"False\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"drift_percent\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"1.0\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"errors\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"-1.0\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"mode\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"percentile\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"per\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"50.0\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"percent\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"99.7\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"q_big\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"0.001\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"q_small\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"0.001\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"sigma\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"1.0\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"std_boundary\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"0.5\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"windows_length\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"15\\\\\\\"}]\",\"algorithmSceneId\":\"0\"}";
    /**
     * Preset algorithm condition JSON, used by ruleConfig when the rule type cell equals dW-tima.
     */
    private static final String TIMA_CONDITION = "{\"compareRule\":\"GT\",\"totalCount\":1,\"monitorAlertLevelList\":[{\"level\":\"灾难\",\"value\":1,\"betweenValues\":null},{\"level\":\"严重\",\"value\":null,\"betweenValues\":null},{\"level\":\"中等\",\"value\":null,\"betweenValues\":null},{\"level\":\"警告\",\"value\":null,\"betweenValues\":null}],\"algorithm\":\"DW_TIMA_DETECT\",\"isDefault\":null,\"algorithmName\":\"DW Tima检测\",\"name\":\"DW tima默认\",\"algorithmVersion\":\"1.0\",\"algorithmStr\":null,\"algorithmScene\":\"anomaly_detection\",\"interfaceType\":1,\"algorithmPrimaryId\":\"132053188835945604\",\"algorithmEnglishName\":\"DW Tima Detect\",\"parametersJson\":\"[{\\\\\\\"name\\\\\\\":\\\\\\\"base_days\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"7\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"check_param\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"True\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"data_name\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"value\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"date_name\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"timestamp\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"half_win_d\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"15\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"half_win_w\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"15\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"power_down\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"6.0\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"power_up\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"6.0\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"rat\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"0.02\\\\\\\"},{\\\\\\\"name\\\\\\\":\\\\\\\"stream_mode\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"False\\\\\\\"}]\",\"algorithmSceneId\":\"0\"}";

    //初始化模板引擎与模版名称到模版id的映射
    static {
        // Beetl is set up to load templates from strings, with an error handler that rethrows. The
        // map parse below does not depend on this engine.
        StringTemplateResourceLoader resourceLoader = new StringTemplateResourceLoader();
        Configuration cfg = null;
        try {
            cfg = Configuration.defaultConfiguration();
        } catch (IOException e) {
            e.printStackTrace();
        }
        cfg.setErrorHandlerClass("org.beetl.core.ReThrowConsoleErrorHandler");
        groupTemplate = new GroupTemplate(resourceLoader, cfg);
        // The parse runs once at class load, so every later lookup in templateIdMap sees the full
        // set of names.
        templateIdMap = JsonMapperUtils.parse(templateIdMapString, Map.class);
    }

    /**
     * Main.
     *
     * @param args the args
     */
    public static void main(String[] args) {
        // Maps each group name (CSV column 1) to its generated id. Ids follow first-appearance
        // order across the whole file, not within a single batch.
        Map<String, Long> templateMetricGroupTemplateIdMap = Maps.newHashMap();
        List<List<String>> csvLists = readCsvFile();
        StringBuilder templateMetricGroupSql = new StringBuilder(INSERT_TEMPLATE_METRIC_GROUP);
        // Counts rows across all partitions. Only the very first row overall, with row equal to 0,
        // is treated as the header.
        long row = 0;
        int size = 20;
        // Batches of 20 rows each become one INSERT statement. The header sits in the first batch,
        // so that statement holds at most 19 tuples.
        List<List<List<String>>> partition = Lists.partition(csvLists, size);

        for (List<List<String>> lists : partition) {
            StringBuilder templateMetricSql = new StringBuilder(INSERT_TEMPLATE_METRIC_SUB_SQL);
            for (List<String> list : lists) {
                // Skips the header row but still increments the counter below, so that later rows
                // are processed.
                if (row != 0) {
                    if (!templateMetricGroupTemplateIdMap.containsKey(list.get(1))) {
                        // The id is computed before the put, so it equals the new map size. For
                        // example, the first new group gets 1 and the second gets 2, and the next
                        // line reads the same value back through size().
                        templateMetricGroupTemplateIdMap.put(list.get(1), (long) (templateMetricGroupTemplateIdMap.size() + 1));
                        appendTemplateMetricGroupSql(templateMetricGroupSql, templateMetricGroupTemplateIdMap.size(), list.get(1), list.get(0));
                        // Each group tuple is followed by a comma, which is trimmed once after all
                        // batches are done.
                        templateMetricGroupSql.append(",");
                    }
                    // Needs the group id map already updated for this row, because the metric
                    // tuple looks up its group id by column 1.
                    appendTemplateMetricSql(templateMetricSql, templateMetricGroupTemplateIdMap, list);
                    templateMetricSql.append(",");
                }
                row++;
            }
            //移除末尾逗号
            templateMetricSql.delete(templateMetricSql.length() - 1, templateMetricSql.length()).append(";");
            System.out.println(templateMetricSql.toString());
        }
        System.out.println("======================");
        //移除末尾逗号
        templateMetricGroupSql.delete(templateMetricGroupSql.length() - 1, templateMetricGroupSql.length()).append(";");
        System.out.println(templateMetricGroupSql.toString());

    }

    /**
     * Read csv file list.
     *
     * @return the list
     */
    private static List<List<String>> readCsvFile() {
        List<List<String>> resultList = Lists.newArrayList();
        // Hutool's default CSV reader is used. Each row is taken as its raw cell list, so the
        // header row is included and is skipped later in main.
        CsvReader reader = CsvUtil.getReader();
        //注意，路径和文件名需要修改
        CsvData data = reader.read(FileUtil.file("/Users/example/Downloads/各类模版指标列表0702 - 主机指标模版 (1).csv"));
        List<CsvRow> rows = data.getRows();
        //遍历行
        for (CsvRow csvRow : rows) {
            //getRawList返回一个List列表，列表的每一项为CSV中的一个单元格（既逗号分隔部分）
            resultList.add(csvRow.getRawList());
        }
        // Rows keep CSV order. main relies on this both for skipping the header and for assigning
        // group ids.
        return resultList;
    }

    /**
     * Append template metric group sql.
     *
     * @param stringBuilder the string builder
     * @param id            the id
     * @param name          the name
     * @param templateName  the template name
     */
    private static void appendTemplateMetricGroupSql(StringBuilder stringBuilder, long id, String name, String templateName) {
        // Single quotes in the group name are doubled for SQL string literals. For example, O'X
        // becomes O''X. The template id comes from column 0 via templateIdMap.
        stringBuilder.append("(").append(id).append(",").append("\'").append(name.replace("'", "''")).append("\'").append(",")
                .append(templateIdMap.get(templateName)).append(",")
                .append("\'\'").append(")");
    }

    /**
     * Append template metric sql.
     *
     * @param stringBuilder         the string builder
     * @param templateMetricGroupIdMap the template metric group id map
     * @param list                     the list
     */
    private static void appendTemplateMetricSql(StringBuilder stringBuilder, Map<String, Long> templateMetricGroupIdMap, List<String> list) {
        // Reads fixed column positions. 0 is the template name, 1 the group, 2 the metric key, 3
        // the code, 4 the name, 5 the interval, 6 the level, 7 the description, 8 the type, 12 the
        // rule type, 13 the comparison, 14 to 17 the four thresholds, 19 the total count and 20
        // the abnormal count.
        stringBuilder
                .append("(").append(templateIdMap.get(list.get(0))).append(",").append(templateMetricGroupIdMap.get(list.get(1))).append(",")
                .append("\'").append(list.get(2)).append("\'").append(",")
                .append("\'").append(list.get(3)).append("\'").append(",")
                .append("\'").append(list.get(4).replace("'", "''")).append("\'").append(",")
                //默认阈值配置
                .append("\'").append(ruleConfig(list.get(12), list.get(13),
                        Double.valueOf(list.get(14)), Double.valueOf(list.get(15)), Double.valueOf(list.get(16)),
                        Double.valueOf(list.get(17)), Integer.valueOf(list.get(19)), StringUtils.isEmpty(list.get(20)) ? 0 : Integer.valueOf(list.get(20)), list.get(13))).append("\'").append(",")
                //健康配置
                .append("\'").append("\'").append(",")
                //监控间隔
                .append("\'").append(list.get(5).replace("分钟", "m")).append("\'").append(",")
                //指标级别
                .append(list.get(6)).append(",")
                //指标类型
                .append(list.get(8)).append(",")
                //metric 属性
                .append("\'").append("\'").append(",")
                //描述
                .append("\'").append(list.get(7).replace("'", "''")).append("\'").append(",")
                .append("\'").append("2021-07-24 00:00:00").append("\'").append(",")
                .append("\'").append("2021-07-24 00:00:00").append("\'").append(")");
    }

    /**
     * Rule config string.
     *
     * @param ruleType         the rule type
     * @param compare          the compare
     * @param heavy            the heavy
     * @param high             the high
     * @param middle           the middle
     * @param low              the low
     * @param totalCount       the total count
     * @param abnormalCount    the abnormal count
     * @param algorithmCompare the algorithm compare
     * @return the string
     */
    private static String ruleConfig(String ruleType, String compare, Double heavy, Double high, Double middle, Double low, Integer totalCount, Integer abnormalCount, String algorithmCompare) {
        // Builds the four alert levels in a fixed order, from most to least severe, each paired
        // with one threshold value. Both rule branches below use this same list.
        RuleConfig ruleConfig = new RuleConfig();
        List<MonitorAlertLevel> monitorAlertLevelList = Lists.newArrayList();
        monitorAlertLevelList.add(new MonitorAlertLevel("灾难", heavy));
        monitorAlertLevelList.add(new MonitorAlertLevel("严重", high));
        monitorAlertLevelList.add(new MonitorAlertLevel("中等", middle));
        monitorAlertLevelList.add(new MonitorAlertLevel("警告", low));
        // A static threshold gives ruleType 1 with a fixed-threshold condition. Any rule type not
        // matched by either branch leaves condition null and ruleType 0.
        if ("静态阈值".equals(ruleType)) {
            ruleConfig.setRuleType(1);
            MetricFixedThresholdCondition metricCondition = new MetricFixedThresholdCondition();
            metricCondition.setMonitorAlertLevelList(monitorAlertLevelList);
            metricCondition.setTotalCount(totalCount);
            metricCondition.setAbnormalCount(abnormalCount);
            // Defaults to greater-or-equal. Only the exact text <= switches it to less-or-equal,
            // so a blank or any other symbol stays GTE.
            CompareRuleEnum compareRule = CompareRuleEnum.GTE;
            if ("<=".equals(compare)) {
                compareRule = CompareRuleEnum.LTE;
            }
            metricCondition.setCompareRule(compareRule);
            ruleConfig.setCondition(JsonMapperUtils.toJSONString(metricCondition));
        } else if ("自动阈值".equals(ruleType) || "分段阈值".equals(ruleType) || "动态基线".equals(ruleType) || "dW-tima".equals(ruleType)) {
            // Algorithm-based rule types give ruleType 3. The branch starts from a preset
            // condition parsed from JSON, then overrides its alert levels, total count and compare
            // rule. The abnormal count is not set here.
            ruleConfig.setRuleType(3);
            MetricAlgorithmCondition metricAlgorithmCondition = new MetricAlgorithmCondition();
            if ("自动阈值".equals(ruleType) || "分段阈值".equals(ruleType)) {
                metricAlgorithmCondition = JsonMapperUtils.parse(VALVE_CONDITION, MetricAlgorithmCondition.class);
            } else if ("动态基线".equals(ruleType)) {
                metricAlgorithmCondition = JsonMapperUtils.parse(BASELINE_CONDITION, MetricAlgorithmCondition.class);
            } else if ("dW-tima".equals(ruleType)) {
                metricAlgorithmCondition = JsonMapperUtils.parse(TIMA_CONDITION, MetricAlgorithmCondition.class);
            }
            metricAlgorithmCondition.setMonitorAlertLevelList(monitorAlertLevelList);
            metricAlgorithmCondition.setTotalCount(totalCount);
            // Defaults to NOT_BETWEEN. Only two exact labels select GT or LT; any other text keeps
            // the default.
            CompareRuleEnum compareRule = CompareRuleEnum.NOT_BETWEEN;
            if ("超出算法上界为异常".equals(algorithmCompare)) {
                compareRule = CompareRuleEnum.GT;
            } else if ("小于算法上界为异常".equals(algorithmCompare)) {
                compareRule = CompareRuleEnum.LT;
            }
            metricAlgorithmCondition.setCompareRule(compareRule);
            ruleConfig.setCondition(JsonMapperUtils.toJSONString(metricAlgorithmCondition));
        }
        // The regex matches a single backslash and the replacement string yields four literal
        // backslashes, so every backslash in the JSON is quadrupled. For example, \" becomes
        // \\\\". This applies before the result is wrapped in single quotes inside the SQL.
        return JsonMapperUtils.toJSONString(ruleConfig).replaceAll("\\\\", "\\\\\\\\\\\\\\\\");
    }

    @Data
    static class RuleConfig {
        /**
         * JSON text of the condition object, embedded as a string rather than as a nested object.
         */
        private String condition;
        private int ruleType;
        /**
         * Every rule shares this default schedule: all seven weekdays, a delay of 0 and the
         * no-data flag at 0.
         */
        private String config = "{\"dayOfWeeks\":[\"MONDAY\",\"TUESDAY\",\"WEDNESDAY\",\"THURSDAY\",\"FRIDAY\",\"SATURDAY\",\"SUNDAY\"],\"delay\":0,\"monitorFlag\":false,\"isNoData\":0}";

    }

}
