/*
 * Drives the metric service's template, call-chain and mock-data endpoints end to end and checks
 * both the JSON payloads and the stored effects. Each test seeds rows in ClickHouse (through ch)
 * or MySQL (through a JdbcTemplate on the inherited data source), calls an endpoint, and asserts
 * on the result and, where rules are written, on Redis hashes. Each test then deletes its own rows
 * in a finally block. The suffix n goes into every key, model, uuid, group and trace id, so runs
 * do not collide and cleanup touches only this test's data. Expected texts are resolved from the
 * MessageSource, so assertions follow the bundles rather than copied wording. The last test runs
 * the offline template SQL tool on a CSV it writes itself and parses what the tool prints.
 */
package com.ixnodor.aops.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnodor.aops.metric.util.MetricTemplateDataSqlUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.commons.lang.StringEscapeUtils;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Alert templates, monitor templates (with the shipped template 1), call chains, mock dimension data, the
 * template SQL tool.
 */
class TemplateCallChainJobsTest extends JobsTestSupport {

    /**
     * Resolves message codes into the expected text for a given locale, so assertions compare
     * against the bundles themselves.
     */
    @Autowired
    private MessageSource messageSource;

    /**
     * JUnit 5 creates a new instance for each test method by default, so every test gets its own
     * nanoTime-based prefix for the data it seeds and deletes.
     */
    private final String n = "tc-" + System.nanoTime();

    /**
     * Every request made through this helper carries the Simplified Chinese locale, so expected
     * bundle texts below are resolved for that locale; vars are passed on for the path's {…}
     * placeholders in order.
     */
    private Map<String, Object> get(String path, Object... vars) {
        return call(HttpMethod.GET, Locale.SIMPLIFIED_CHINESE, path, null, vars);
    }

    /**
     * Spring's getMessage without a default throws NoSuchMessageException for an unknown code, so
     * a code missing from the bundle fails the test instead of comparing against null.
     */
    private String msg(String code, Locale locale) {
        return messageSource.getMessage(code, null, locale);
    }

    // parameters from the enum, the bundle, the metric's tags in ClickHouse and the model's attributes
    @Test
    void alertTemplateParamsJoinBundleTagsAndModelAttributes() throws Exception {
        // Both points are dated 60 s and 30 s before now, placing them among the most recent data
        // for the metric key.
        long now = System.currentTimeMillis();
        // The two rows share the metric key n but carry different tag sets: host/region and
        // host/disk. Their union of keys, host, region and disk, is what dimensionParams must
        // hold, with host listed once even though both rows carry it.
        ch("INSERT INTO cw.monitor_original_metric_data (uuid, target_model, target_name, metric_key, metric_time, metric_value, metric_tags) VALUES "
                + "('" + n + "-1', 'APP', 'a1', '" + n + "', " + (now - 60000) + ", 1, '{\"host\":\"h1\",\"region\":\"east\"}'), "
                + "('" + n + "-2', 'APP', 'a2', '" + n + "', " + (now - 30000) + ", 2, '{\"host\":\"h2\",\"disk\":\"sda\"}')");
        // The try block makes the ClickHouse delete run even when an assertion fails.
        try {
            Map<String, Object> params = data(get("/api/v1/alertTemplate/params?ruleType=1&metricKey={k}&modelId=APP", n));
            // Rule type 1 yields eight alert parameters, and the first one is the zh text of code
            // 1110001, because get sends the Chinese locale.
            assertEquals(8, ((List<?>) params.get("alertParams")).size());
            assertEquals(msg("1110001", Locale.SIMPLIFIED_CHINESE), ((List<?>) params.get("alertParams")).get(0));
            // The dimension parameters are compared as sets, so their order is not checked but
            // duplicates are.
            assertEquals(new HashSet<>(Arrays.asList("${dimension.host}", "${dimension.region}", "${dimension.disk}")),
                    new HashSet<>((List<?>) params.get("dimensionParams")));
            // Only the presence of model-attribute parameters is checked, not their content.
            assertFalse(((List<?>) params.get("targetParams")).isEmpty());
            // a compound metric also offers the computed metric's name
            List<?> compound = (List<?>) ((Map<?, ?>) data(get("/api/v1/alertTemplate/params?ruleType=5&metricKey={k}&modelId=APP&metricType=3", n))).get("alertParams");
            assertEquals(msg("1110031", Locale.SIMPLIFIED_CHINESE), compound.get(compound.size() - 1));
            // a missing metricKey is refused before the service
            assertEquals("1000000", get("/api/v1/alertTemplate/params?ruleType=1&modelId=APP").get("error_code"));
        } finally {
            // In ClickHouse, ALTER … DELETE is a mutation that runs asynchronously by default. It
            // is keyed on this test's metric key, so only the seeded rows are removed.
            ch("ALTER TABLE cw.monitor_original_metric_data DELETE WHERE metric_key = '" + n + "'");
        }
    }

    // the recovery template follows the rule type (no-data, comparison, relevant own ones, the rest 1110021),
    // the language follows the request, an unknown type fails
    @Test
    void defaultTemplatePicksRecoveryByRuleTypeAndLanguage() {
        // Each row holds a rule type, its expected alert-template code and its expected recovery
        // code. For example, ruleType 2 maps to 1110020/1110033, while ruleType 1 falls back to
        // the shared recovery 1110021.
        String[][] cases = {{"5", "1110019", "1110023"}, {"2", "1110020", "1110033"}, {"4", "1110025", "1110024"}, {"1", "1110026", "1110021"}};
        for (String[] c : cases) {
            Map<String, Object> d = data(get("/api/v1/alertTemplate/defaultTemplate?ruleType=" + c[0]));
            assertEquals(msg(c[1], Locale.SIMPLIFIED_CHINESE), d.get("defaultAlertTemplate"));
            assertEquals(msg(c[2], Locale.SIMPLIFIED_CHINESE), d.get("defaultRecoveryTemplate"));
        }
        // The request carries Locale.US but the expected text is resolved for Locale.ENGLISH, so
        // the check relies on both locales resolving to the same English bundle entry.
        Map<String, Object> en = data(call(HttpMethod.GET, Locale.US, "/api/v1/alertTemplate/defaultTemplate?ruleType=3", null));
        assertEquals(msg("1110022", Locale.ENGLISH), en.get("defaultAlertTemplate"));
        // An unknown rule type returns the same generic error code 1000000 that a missing required
        // parameter gets.
        assertEquals("1000000", get("/api/v1/alertTemplate/defaultTemplate?ruleType=99").get("error_code"));
    }

    // the shipped template is listed, and applying it creates metrics, target links, a model strategy and rules
    @Test
    @SuppressWarnings("unchecked")
    void monitorTemplateAppliesMetricsAndRulesToModel() {
        JdbcTemplate db = new JdbcTemplate(mysql);
        String model = n + "-HOST";
        // createMonitorRule makes the apply step write rules and createHealthConfig is off. Both
        // entries reference template 1's metrics 1 and 2. Only the second has metricScope 2 and a
        // targetList, which links it to the ci n-ci.
        String body = "{\"metricModel\":\"" + model + "\",\"modelName\":\"tc\",\"createMonitorRule\":true,\"createHealthConfig\":false,\"templateMetricList\":["
                + "{\"id\":1,\"groupId\":1,\"metricKey\":\"" + n + ".cpu\",\"metricCode\":\"" + n + "_cpu\",\"metricName\":\"CPU\",\"metricInterval\":\"1m\",\"metricLevel\":1},"
                + "{\"id\":2,\"groupId\":1,\"metricKey\":\"" + n + ".mem\",\"metricCode\":\"" + n + "_mem\",\"metricName\":\"MEM\",\"metricInterval\":\"5m\",\"metricLevel\":2,"
                + "\"metricScope\":2,\"targetList\":[{\"targetId\":\"" + n + "-ci\",\"targetName\":\"" + n + "-h1\"}]}]}";
        try {
            // The body is parsed into a JSON structure first, so it is sent as an object rather
            // than as a quoted string.
            Map<String, Object> applied = data(call(HttpMethod.POST, Locale.SIMPLIFIED_CHINESE, "/api/v1/monitorTemplateMetric/metadata/templateMetric", JSON.parse(body)));
            assertTrue(((List<?>) applied.get("createFailMetricCode")).isEmpty());

            // Ordering by template_id puts cpu (template metric 1) at index 0 and mem (template
            // metric 2) at index 1.
            List<Map<String, Object>> metrics = db.queryForList("SELECT id, template_id, metric_scope FROM tbl_monitor_metric_metadata WHERE metric_model = ? ORDER BY template_id", model);
            assertEquals(2, metrics.size());
            Object memId = metrics.get(1).get("id");
            // Only mem carried a targetList, so exactly one target link must exist. queryForObject
            // throws if the query returns zero or several rows.
            assertEquals(memId, db.queryForObject("SELECT metric_id FROM tbl_monitor_target_metric WHERE ci_id = ?", Long.class, n + "-ci"));
            // Rules are reached through the model's strategy whose strategy_scope is 1.
            List<Map<String, Object>> rules = db.queryForList("SELECT r.id, r.rule_type, r.run_status, r.`condition` FROM tbl_monitor_rule r "
                    + "JOIN tbl_monitor_strategy s ON s.id = r.monitor_strategy_id WHERE s.model_id = ? AND s.strategy_scope = 1", model);
            assertEquals(2, rules.size());
            assertEquals(1, ((Number) rules.get(0).get("rule_type")).intValue());
            // A prefix match is used, so compareRule must be the first key of the serialised
            // condition.
            assertTrue(rules.get(0).get("condition").toString().startsWith("{\"compareRule\":\"GTE\""));
            // Each rule is also published into the Redis hash m_rule under its id, as a string.
            assertNotNull(redis.opsForHash().get("m_rule", rules.get(0).get("id").toString()));
            // Each applied metric gets a Redis hash named model_metricKey, whose target_key field
            // holds the metric code.
            assertEquals(n + "_mem", redis.opsForHash().get(model + "_" + n + ".mem", "target_key"));

            List<Map<String, Object>> templateMetrics = (List<Map<String, Object>>) data(get("/api/v1/monitorTemplateMetric?monitorTemplateId=1&metricModel={m}", model));
            assertEquals(Arrays.asList(n + ".cpu", n + ".mem"), templateMetrics.stream().map(m -> m.get("metricKey")).collect(Collectors.toList()));
            assertTrue(templateMetrics.stream().allMatch(m -> Boolean.TRUE.equals(m.get("used"))));
            // The first entry of the summary is expected to be the shipped template 1 with its
            // group.
            Map<String, Object> summary = ((List<Map<String, Object>>) ((Map<String, Object>) data(get("/api/v1/monitorTemplate/listSummary"))).get("list")).get(0);
            assertEquals("linux主机", summary.get("monitorTemplateName"));
            assertEquals("基础指标", summary.get("groupName"));
            // Other models may also use template 1, so the count is only bounded below by the two
            // metrics applied here.
            assertTrue(((Number) summary.get("usedCount")).intValue() >= 2);

            // applied again: both exist already; a key repeated in the request refuses the batch
            Map<String, Object> again = data(call(HttpMethod.POST, Locale.SIMPLIFIED_CHINESE, "/api/v1/monitorTemplateMetric/metadata/templateMetric", JSON.parse(body)));
            // Re-applying the same body creates nothing: both codes come back as failed because
            // they already exist.
            assertEquals(Arrays.asList(n + "_cpu", n + "_mem"), again.get("createFailMetricCode"));
            // Only the metricKey contains ".mem" (the codes use "_mem"), so this yields two
            // entries with key n.cpu but distinct codes. The duplicate key rejects the whole batch
            // with error 1030025.
            String dup = body.replace(n + ".mem", n + ".cpu");
            assertEquals("1030025", call(HttpMethod.POST, Locale.SIMPLIFIED_CHINESE, "/api/v1/monitorTemplateMetric/metadata/templateMetric", JSON.parse(dup)).get("error_code"));
        } finally {
            // Rule ids are read and removed from m_rule before the rule rows are deleted, because
            // the ids can no longer be found afterwards.
            db.queryForList("SELECT r.id FROM tbl_monitor_rule r JOIN tbl_monitor_strategy s ON s.id = r.monitor_strategy_id WHERE s.model_id = ?", Long.class, model)
                    .forEach(id -> redis.opsForHash().delete("m_rule", id.toString()));
            // MySQL's multi-table DELETE form removes only the rule rows matched through the join;
            // the strategies are deleted next.
            db.update("DELETE r FROM tbl_monitor_rule r JOIN tbl_monitor_strategy s ON s.id = r.monitor_strategy_id WHERE s.model_id = ?", model);
            db.update("DELETE FROM tbl_monitor_strategy WHERE model_id = ?", model);
            db.update("DELETE FROM tbl_monitor_target_metric WHERE ci_id = ?", n + "-ci");
            db.update("DELETE FROM tbl_monitor_metric_metadata WHERE metric_model = ?", model);
            // The per-metric Redis hashes are named model_metricKey, matching the name checked
            // above.
            redis.delete(Arrays.asList(model + "_" + n + ".cpu", model + "_" + n + ".mem"));
        }
    }

    // an algorithm rule of a template takes DOIA's id and parameters of its algorithm, whose condition carries
    // parametersJson as the template SQL tool writes it
    @Test
    void monitorTemplateAlgorithmRuleTakesTheCataloguesSettings() {
        JdbcTemplate db = new JdbcTemplate(mysql);
        String model = n + "-DB";
        // The seeded algorithm settings (primary id "old", sigma 1.0) differ from what the test
        // expects after applying. This shows the stored rule takes the catalogue's values, while
        // compareRule GT must pass through unchanged.
        String condition = "{\"compareRule\":\"GT\",\"totalCount\":1,\"algorithm\":\"VALVE\",\"algorithmEnglishName\":\"Auto Value Detect\","
                + "\"algorithmVersion\":\"2.0\",\"algorithmScene\":\"anomaly_detection\",\"algorithmPrimaryId\":\"old\","
                + "\"parametersJson\":\"[{\\\"name\\\":\\\"sigma\\\",\\\"value\\\":\\\"1.0\\\"}]\",\"monitorAlertLevelList\":[{\"level\":\"灾难\",\"value\":1.0}]}";
        // The condition is embedded as a JSON string inside the rule object, so it is serialised
        // twice.
        String rule = JSON.toJSONString(Map.of("condition", condition, "ruleType", 3, "config", "{\"delay\":0}"));
        db.update("INSERT INTO tbl_monitor_template_metric (template_id, group_id, metric_key, metric_code, metric_name, metric_rule, metric_interval, "
                + "metric_level, metric_type) VALUES (6, 1, ?, ?, 'conn', ?, '5m', 2, 1)", n + ".conn", n + "_conn", StringEscapeUtils.escapeJava(rule));
        // The generated id is read back through the unique metric key, so the apply request can
        // reference it.
        Long templateMetricId = db.queryForObject("SELECT id FROM tbl_monitor_template_metric WHERE metric_key = ?", Long.class, n + ".conn");
        try {
            data(call(HttpMethod.POST, Locale.SIMPLIFIED_CHINESE, "/api/v1/monitorTemplateMetric/metadata/templateMetric", JSON.parse("{\"metricModel\":\""
                    + model + "\",\"modelName\":\"tc\",\"createMonitorRule\":true,\"templateMetricList\":[{\"id\":" + templateMetricId
                    + ",\"groupId\":1,\"metricKey\":\"" + n + ".conn\",\"metricCode\":\"" + n + "_conn\",\"metricName\":\"CONN\",\"metricInterval\":\"5m\",\"metricLevel\":2}]}")));
            // Applying a single metric leaves one rule for the model, so queryForObject returns
            // exactly its condition.
            Map<?, ?> stored = JSON.parseObject(db.queryForObject("SELECT r.`condition` FROM tbl_monitor_rule r JOIN tbl_monitor_strategy s "
                    + "ON s.id = r.monitor_strategy_id WHERE s.model_id = ?", String.class, model), Map.class);
            assertEquals("valve", stored.get("algorithmPrimaryId"));
            // The sigma parameter must now read 3.0 rather than the seeded 1.0. The stored
            // condition is printed on failure.
            assertTrue(stored.get("parametersJson").toString().contains("\"sigma\",\"value\":\"3.0\""), stored.toString());
            assertEquals("GT", stored.get("compareRule"));
        } finally {
            db.queryForList("SELECT r.id FROM tbl_monitor_rule r JOIN tbl_monitor_strategy s ON s.id = r.monitor_strategy_id WHERE s.model_id = ?", Long.class, model)
                    .forEach(id -> redis.opsForHash().delete("m_rule", id.toString()));
            db.update("DELETE r FROM tbl_monitor_rule r JOIN tbl_monitor_strategy s ON s.id = r.monitor_strategy_id WHERE s.model_id = ?", model);
            db.update("DELETE FROM tbl_monitor_strategy WHERE model_id = ?", model);
            db.update("DELETE FROM tbl_monitor_metric_metadata WHERE metric_model = ?", model);
            // The seeded template metric row is removed as well, so template 6 returns to its
            // shipped contents.
            db.update("DELETE FROM tbl_monitor_template_metric WHERE id = ?", templateMetricId);
            redis.delete(model + "_" + n + ".conn");
        }
    }

    // the summary is paged only when both paging parameters come, and is scoped by tenant
    @Test
    @SuppressWarnings("unchecked")
    void templateSummaryPagingIsOptionalAndTenantScoped() {
        Map<String, Object> all = data(get("/api/v1/monitorTemplate/listSummary"));
        // With pageSize 1, the page holds a single entry, while total still counts every template
        // in the unpaged list.
        Map<String, Object> page = data(get("/api/v1/monitorTemplate/listSummary?pageNum=1&pageSize=1"));
        assertEquals(1, ((List<?>) page.get("list")).size());
        assertEquals(((List<?>) all.get("list")).size(), ((Number) page.get("total")).intValue());
        HttpHeaders headers = new HttpHeaders();
        // Sending accountId -19 switches the request to a tenant that owns no templates, so its
        // summary list must be empty.
        headers.set("accountId", "-19");
        // This overload of get takes extra headers.
        Map<String, Object> other = get(headers, "/api/v1/monitorTemplate/listSummary");
        assertTrue(((List<?>) ((Map<String, Object>) data(other)).get("list")).isEmpty());
    }

    // root groups, their nodes, the topology tree (a cycle cut), the traces of a node or of the chain, a trace's spans
    @Test
    @SuppressWarnings("unchecked")
    void callChainsListTreeTracesAndSpans() throws Exception {
        long now = System.currentTimeMillis();
        String g = n + "-g";
        String cols = "(root_group_id, root_group_name, root_ci_id, root_target_name, ci_id, target_name, previous_ci_id, previous_target_name, target_model, metric_tags, creation_time, update_time)";
        // The edge rows set ci_id, target_name, previous_ci_id and metric_tags per edge. Each edge
        // was created an hour ago and updated now, inside the two-hour window queried below.
        String edge = "('" + g + "', '" + g + "订单', 'a', 'gw', '%s', '%s', '%s', '', 'APP', '%s', " + (now - 3600000) + ", " + now + ")";
        // The edges are a (root, no predecessor), a→b, b→c and c→b; the last one closes the cycle
        // b→c→b.
        ch("INSERT INTO cw.call_chain_topology_basic " + cols + " VALUES " + String.join(", ",
                String.format(edge, "a", "gw", "", "e0"), String.format(edge, "b", "order", "a", "e1"),
                String.format(edge, "c", "db", "b", "e2"), String.format(edge, "b", "order", "c", "e3")));
        // The metric points fill node_id, ci_id, trace_id, the span timing fields, metric key,
        // metric time and value, all under head node a.
        String point = "('" + g + "', 'a', '%s', '%s', '%s', 's1', '', %d, %d, %d, %d, 1, '%s', %d, %d, '')";
        // Trace t1 has only a time point at b. Trace t2 has a time point and a callChainFail point
        // of 1 at b, plus a time point at the head node a.
        ch("INSERT INTO cw.call_chain_metric_data (call_chain_id, head_node_id, node_id, ci_id, trace_id, span_id, parent_span_id, start_time, end_time, "
                + "trace_start_time, trace_duration, duration, metric_key, metric_time, metric_value, metric_tags) VALUES " + String.join(", ",
                String.format(point, "b", "b", n + "-t1", now - 60000, now - 59000, now - 60000, 1000, "callChainTime", now - 60000, 800),
                String.format(point, "b", "b", n + "-t2", now - 30000, now - 29500, now - 30000, 500, "callChainTime", now - 30000, 400),
                String.format(point, "b", "b", n + "-t2", now - 30000, now - 29500, now - 30000, 500, "callChainFail", now - 30000, 1),
                String.format(point, "a", "a", n + "-t2", now - 30000, now - 29500, now - 30000, 500, "callChainTime", now - 30000, 500)));
        // The spans all belong to trace t2 and carry the fields metadata, span_id, parent_span_id,
        // start, end and invoke_code. Span s9 starts 270 s (300000 − 30000 ms) before the trace's
        // start.
        String span = "('" + g + "', '', 'HTTP', '%s', '" + n + "-t2', '%s', '%s', %d, %d, " + (now - 30000) + ", 500, %d, 1, '', '')";
        ch("INSERT INTO cw.call_chain_resource_data (root_biz_id, tags, resource_type, metadata, trace_id, span_id, parent_span_id, start_time, end_time, "
                + "trace_start_time, trace_duration, invoke_code, duration, metric_key, metric_value) VALUES " + String.join(", ",
                String.format(span, "gw", "s0", "", now - 30000, now - 29500, 200), String.format(span, "order", "s1", "s0", now - 29900, now - 29600, 500),
                String.format(span, "old", "s9", "s0", now - 300000, now - 299000, 200)));
        try {
            // The filter text g is only a prefix of the stored name g订单, yet it still matches the
            // one group.
            Map<String, Object> roots = data(get("/api/v1/callchainRootGroupList?pageNum=1&pageSize=10&rootGroupName={g}", g));
            assertEquals(1L, ((Number) roots.get("total")).longValue());
            assertEquals(g + "订单", ((Map<String, Object>) ((List<?>) roots.get("list")).get(0)).get("rootGroupName"));
            Map<String, Object> nodes = data(get("/api/v1/callchainTargetNameList?pageNum=2&pageSize=2&rootGroupName={g}", g + "订单"));
            // Four edges cover three distinct nodes (a, b, c), since b appears twice. With
            // pageSize 2 that is two pages, and page 2 holds one node.
            assertEquals(3L, ((Number) nodes.get("total")).longValue());
            assertEquals(2L, ((Number) nodes.get("pageCount")).longValue());
            assertEquals(1, ((List<?>) nodes.get("list")).size());

            // The tree must read root a → b → c. The window starts two hours back, so it covers
            // the edges created an hour ago.
            List<Map<String, Object>> tree = (List<Map<String, Object>>) data(get("/api/v1/callChainTypology?rootGroupId={g}&startTime={s}&endTime={e}", g, now - 7200000, now));
            Map<String, Object> b = ((List<Map<String, Object>>) tree.get(0).get("callChainTopologyBasicList")).get(0);
            Map<String, Object> c = ((List<Map<String, Object>>) b.get("callChainTopologyBasicList")).get(0);
            assertEquals("c", c.get("ciId"));
            assertTrue(((List<?>) c.get("callChainTopologyBasicList")).isEmpty(), "the edge c -> b closes a cycle and is cut");

            Map<String, Object> traces = data(get("/api/v1/callChainTraceList?pageNum=1&pageSize=10&callChainId={g}&nodeId=b", g));
            List<Map<String, Object>> list = (List<Map<String, Object>>) traces.get("list");
            assertEquals(Arrays.asList(n + "-t2", n + "-t1"), list.stream().map(t -> t.get("traceId")).collect(Collectors.toList()));
            // Trace t2, which has a callChainFail point at b, reports status 2, and t1 reports 1.
            // Traces are listed newest first.
            assertEquals(Arrays.asList(2, 1), list.stream().map(t -> t.get("status")).collect(Collectors.toList()));
            Map<String, Object> chain = data(get("/api/v1/callChainTraceList?pageNum=1&pageSize=10&callChainId={g}", g));
            assertEquals(1L, ((Number) chain.get("total")).longValue(), "without a node, the chain's traces at its head node");

            List<Map<String, Object>> spans = (List<Map<String, Object>>) data(get("/api/v1/traceSpanStack?pageNum=1&pageSize=10&traceId={t}&traceStartTime={s}", n + "-t2", now - 30000));
            // Only s0 and s1 come back: s9, dated long before the trace start, is not returned.
            // Each span's status is its invoke code, 500 for s1.
            assertEquals(Arrays.asList("s0", "s1"), spans.stream().map(s -> s.get("spanId")).collect(Collectors.toList()));
            assertEquals(500, spans.get(1).get("status"));
            // Listing nodes without rootGroupName is refused with the generic parameter error.
            assertEquals("1000000", get("/api/v1/callchainTargetNameList?pageNum=1&pageSize=10").get("error_code"));
        } finally {
            ch("ALTER TABLE cw.call_chain_topology_basic DELETE WHERE root_group_id = '" + g + "'");
            ch("ALTER TABLE cw.call_chain_metric_data DELETE WHERE call_chain_id = '" + g + "'");
            ch("ALTER TABLE cw.call_chain_resource_data DELETE WHERE root_biz_id = '" + g + "'");
        }
    }

    // a random point from mock.dimension.data.* reaches the topic; the abnormal range when every condition tag matches
    @Test
    @SuppressWarnings("unchecked")
    void mockDimensionDataSendsRandomPointToKafka() {
        // The consumer is opened before the calls are made and is closed by try-with-resources.
        try (KafkaConsumer<String, String> consumer = consumerAtEnd("dimension_detail_topic", null)) {
            for (int i = 0; i < 4; i++) {
                assertEquals("0", get("/api/v1/metric/metadata/mockDimensionData").get("error_code"));
            }
            List<String> values = new java.util.ArrayList<>();
            // Polls in 500 ms steps for up to 15 s. One poll can return several records, which is
            // why the check below is "at least four".
            long deadline = System.currentTimeMillis() + 15000;
            while (values.size() < 4 && System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(500))) {
                    values.add(r.value());
                }
            }
            assertTrue(values.size() >= 4, String.valueOf(values));
            // Every received point is checked, not just four of them: the key is fixed, region is
            // east or west, and the value range depends on the host.
            for (String v : values) {
                Map<String, Object> point = JSON.parseObject(v, Map.class);
                assertEquals("mock.dimension.analysis.metric", point.get("metric_key"));
                Map<String, Object> tags = (Map<String, Object>) point.get("metric_tags");
                assertTrue(Arrays.asList("east", "west").contains(tags.get("region")));
                double value = ((Number) point.get("metric_value")).doubleValue();
                if ("host-3".equals(tags.get("host"))) {
                    assertTrue(value >= 300 && value <= 500, v);
                } else {
                    assertTrue(value >= 1 && value <= 200, v);
                }
            }
        }
    }

    // the offline tool reads its CSV from the hard-coded path and prints the template metric and group INSERTs
    @Test
    void templateSqlToolPrintsInserts() throws Exception {
        File csv = new File("/Users/example/Downloads/各类模版指标列表0702 - 主机指标模版 (1).csv");
        File top = new File("/Users");
        // Remembers whether the top directory had to be created, so cleanup removes the created
        // directories only in that case.
        boolean madeTop = !top.exists();
        // The test is skipped, not failed, when the tool's fixed directory cannot be created on
        // this machine.
        Assumptions.assumeTrue(csv.getParentFile().isDirectory() || csv.getParentFile().mkdirs(), "the tool's CSV path is not writable here");
        // The test is skipped if a file already sits at that path, so it is neither overwritten
        // nor deleted.
        Assumptions.assumeFalse(csv.exists(), "someone's CSV is at the tool's path");
        // The header has 21 cells. The first row is a static-threshold rule with "<=" and level
        // values 95/90/85/80. The second is an automatic-threshold rule with a 5-minute interval
        // and level 2.
        Files.write(csv.toPath(), Arrays.asList(
                "模版,分组,指标key,指标编码,指标名称,监控间隔,指标级别,描述,指标类型,c9,c10,c11,规则类型,比较方式,灾难,严重,中等,警告,c18,判断次数,异常次数",
                "linux主机,基础指标,cpu.usage,linux_cpu_usage,CPU使用率,1分钟,1,CPU,1,,,,静态阈值,<=,95,90,85,80,,3,2",
                "mysql,连接,conn,mysql_conn,连接数,5分钟,2,连接,1,,,,自动阈值,超出算法上界为异常,1,0,0,0,,1,"), StandardCharsets.UTF_8);
        // System.out is swapped for a UTF-8 autoflush buffer to capture the tool's output, and is
        // restored in finally before any file is deleted.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(buf, true, "UTF-8"));
            MetricTemplateDataSqlUtil.main(new String[0]);
        } finally {
            System.setOut(out);
            Files.delete(csv.toPath());
            // Files.delete refuses non-empty directories, so they are removed deepest first after
            // the CSV.
            if (madeTop) {
                Files.delete(csv.getParentFile().toPath());
                Files.delete(csv.getParentFile().getParentFile().toPath());
                Files.delete(top.toPath());
            }
        }
        String[] lines = buf.toString("UTF-8").split("\n");
        assertTrue(lines[0].startsWith("INSERT INTO tbl_monitor_template_metric "), lines[0]);
        // Each Java \\\\\\\\\" is four backslashes and a quote in the output. The condition is a
        // JSON string nested in metric_rule JSON and escaped again for SQL, and "<=" has become
        // LTE.
        assertTrue(lines[0].contains("(1,1,'cpu.usage','linux_cpu_usage','CPU使用率','{\"condition\":\"{\\\\\\\\\"compareRule\\\\\\\\\":\\\\\\\\\"LTE\\\\\\\\\""), lines[0]);
        // The second row maps to template 6 and group 2, with ruleType 3, interval '5m', level 2
        // and metric type 1.
        assertTrue(lines[0].contains("(6,2,'conn','mysql_conn'") && lines[0].contains("\"ruleType\":3") && lines[0].contains(",'5m',2,1,"), lines[0]);
        // the algorithm compare text is cell 13
        assertTrue(lines[0].contains("(6,2,'conn','mysql_conn','连接数','{\"condition\":\"{\\\\\\\\\"compareRule\\\\\\\\\":\\\\\\\\\"GT\\\\\\\\\""), lines[0]);
        // Groups are numbered 1 and 2 in CSV order, each carrying its template id, with an empty
        // description.
        assertEquals("INSERT INTO cw_monitor.tbl_monitor_template_metric_group (id, name, template_id, description) VALUES (1,'基础指标',1,''),(2,'连接',6,'');", lines[2]);
    }
}
