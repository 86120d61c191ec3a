/*
 * Tests drive the metric-definition HTTP API end to end against MySQL, Redis and the ClickHouse
 * HTTP endpoint, using the shared helpers of JobsTestSupport. Each test instance names its
 * metrics, tags and model from one unique prefix, so every row, Redis key and ClickHouse point it
 * writes can be found by that model and removed in cleanUp after each test. Helpers build request
 * bodies for original and derived metrics and write ten one-minute points into ClickHouse. Each
 * test then adds metrics through the API and checks the responses against the database and Redis
 * state they leave behind.
 */
package com.ixnodor.aops.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnodor.aops.metric.service.MetadataService;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Metric definitions, their data and charts; tags are in MetricServerApplicationTest.
 */
class MetricDefinitionJobsTest extends JobsTestSupport {

    private static final String META = "/api/v1/metric/metadata";

    /**
     * Injected only so the Flink test can switch the compute type on the bean behind any proxy.
     */
    @Autowired
    private MetadataService metadataService;

    /**
     * The nanoTime prefix keeps the names of one test apart from the leftovers of any other run;
     * tag names and the system-init template are built from it.
     */
    private final String n = "md" + System.nanoTime();
    /**
     * Every metric this class creates uses this model, and cleanUp finds its rows, Redis keys and
     * ClickHouse data by it.
     */
    private final String model = n + "-m";
    /** the newest whole minute: points lie on whole minutes before it */
    private final long t0 = System.currentTimeMillis() / 60000 * 60000;

    /** one point a minute for the last ten minutes: value base + i at t0 - i minutes */
    private void points(String target, String key, String tags, int base) throws Exception {
        // For base 10, the newest point is at t0 - 1m with value 11 and the oldest is at t0 - 10m
        // with value 20; all ten rows go into one multi-row INSERT.
        StringBuilder values = new StringBuilder();
        for (int i = 1; i <= 10; i++) {
            // Column order: uuid, target_model, target_name, metric_key, metric_name (the key
            // again), metric_type '1', metric_time, metric_value, metric_tags, raw_metric. tags is
            // pasted between single quotes as given.
            values.append(i > 1 ? "," : "").append(String.format("('%s-%s-%d','%s','%s','%s','%s','1',%d,%d,'%s','')",
                n, key, i, model, target, key, key, t0 - i * 60000L, base + i, tags));
        }
        ch("INSERT INTO cw.monitor_original_metric_data (uuid,target_model,target_name,metric_key,metric_name,metric_type,"
            + "metric_time,metric_value,metric_tags,raw_metric) VALUES " + values);
    }

    /**
     * The code is used as code, key and name, so the Redis hash checked later is named model + "_"
     * + code. target adds one target whose id is the name plus "-ci", and tagId adds one tag by
     * id. Either may be null.
     */
    private Map<String, Object> original(String code, int scope, String target, Object tagId) {
        Map<String, Object> m = new HashMap<>();
        m.put("metricCode", code);
        m.put("metricKey", code);
        m.put("metricName", code);
        m.put("metricType", 1);
        m.put("metricScope", scope);
        m.put("metricLevel", 1);
        m.put("metricModel", model);
        m.put("metricInterval", "1m");
        if (target != null) {
            // Map.of rejects null values, which is why target and tagId are checked first.
            m.put("targetList", Collections.singletonList(Map.of("targetId", target + "-ci", "targetName", target)));
        }
        if (tagId != null) {
            m.put("tags", Collections.singletonList(Map.of("id", tagId)));
        }
        return m;
    }

    /** a derived metric: type 2 single, 3 compound (sources A, B, formula), 4 delta; max of each source */
    @SafeVarargs
    private Map<String, Object> derived(String code, int type, String formula, Map<String, Object>... sources) {
        // Sources become keys A, B, ... by position and are referred to by the id and metricCode
        // from an add response, so each source must be a map that add returned.
        List<Map<String, Object>> metrics = IntStream.range(0, sources.length).mapToObj(i -> Map.<String, Object>of("key",
            String.valueOf((char) ('A' + i)), "metricId", sources[i].get("id"), "metricCode", sources[i].get("metricCode"),
            "aggFunction", "max")).collect(Collectors.toList());
        // Copied into a HashMap because Map.of is immutable and the formula is optional.
        Map<String, Object> conf = new HashMap<>(Map.of("metricType", type, "metrics", metrics));
        if (formula != null) {
            conf.put("computeFormula", formula);
        }
        // metricInterval after the aggregation object, so that its setter fills intervalSeconds
        Map<String, Object> m = new LinkedHashMap<>(Map.of("metricCode", code, "metricName", code, "metricType", type,
            "metricLevel", 0, "metricModel", model));
        m.put("aggregationConfObject", conf);
        // 5m is 300 seconds, which appears as the _max_300 key suffix and the ##300 in the Flink
        // configuration checked below.
        m.put("metricInterval", "5m");
        return m;
    }

    /**
     * Posts to the metadata endpoint and returns the data part; data fails the test unless
     * error_code is "0".
     */
    private Map<String, Object> add(Map<String, Object> metric) {
        return add(META, metric);
    }

    private Map<String, Object> add(String path, Object body) {
        return data(call(HttpMethod.POST, path, body));
    }

    /**
     * queryForObject fails unless the query yields exactly one row.
     */
    private long number(String sql, Object... args) {
        return db().queryForObject(sql, Long.class, args);
    }

    @AfterEach
    void cleanUp() throws Exception {
        // The metric ids must be read before the metadata rows are deleted at the end, because the
        // child tables are cleared by those ids.
        JdbcTemplate db = db();
        List<Long> ids = db.queryForList("SELECT id FROM tbl_monitor_metric_metadata WHERE metric_model = ?", Long.class, model);
        for (Long id : ids) {
            db.update("DELETE FROM tbl_monitor_target_metric WHERE metric_id = ?", id);
            db.update("DELETE FROM tbl_monitor_metric_tags WHERE metric_id = ?", id);
            db.update("DELETE FROM tbl_monitor_metric_relation WHERE derivative_metric_id = ? OR original_metric_id = ?", id, id);
            db.update("DELETE FROM tbl_monitor_metric_job_relation WHERE metric_id = ?", id);
        }
        // The Flink rows are keyed by model, or by task ids that start with it (model + "_" +
        // code).
        db.update("DELETE FROM tbl_monitor_flink_aggregation_config WHERE target_model = ?", model);
        db.update("DELETE FROM tbl_monitor_flink_calculation_config WHERE task_id LIKE ?", model + "%");
        // The join needs the metadata rows, so this runs before they are deleted below.
        db.update("DELETE r FROM tbl_monitor_rule r JOIN tbl_monitor_metric_metadata m ON m.id = r.metric_id WHERE m.metric_model = ?", model);
        db.update("DELETE FROM tbl_monitor_strategy WHERE model_id = ?", model);
        db.update("DELETE FROM tbl_monitor_metric_metadata WHERE metric_model = ?", model);
        // Tags and the system-init record are named from the prefix, not from the model.
        db.update("DELETE FROM tbl_monitor_tags WHERE tag_name LIKE ?", n + "%");
        db.update("DELETE FROM tbl_monitor_system_init WHERE template = ?", n);
        // Removes every dictionary hash named model_code.
        redis.delete(redis.keys(model + "_*"));
        // ClickHouse ALTER ... DELETE removes this model's points and algorithm results.
        ch("ALTER TABLE cw.monitor_original_metric_data DELETE WHERE target_model = '" + model + "'");
        ch("ALTER TABLE cw.doia_algorithm_result DELETE WHERE model_id = '" + model + "'");
    }

    @Test
    void metricDefinitionsAreAddedListedUpdatedMirroredAndDeleted() {
        // The tag id is shared by both metrics so the tag filter below returns them together.
        Object tagId = add("/api/v1/tag", Map.of("tagName", n + "-tag")).get("id");
        Map<String, Object> cpu = add(original(n + "_cpu", 1, null, tagId));
        Map<String, Object> mem = add(original(n + "_mem", 2, "h1", tagId));
        // Adding the same code again is refused with 1030001.
        assertEquals("1030001", call(HttpMethod.POST, META, original(n + "_cpu", 1, null, null)).get("error_code"));

        // tags alone, no model: both metrics, each with its tag name
        Map<String, Object> page = data(call(HttpMethod.GET, META + "?tagIds={t}", null, tagId));
        List<Map<String, Object>> list = (List<Map<String, Object>>) page.get("list");
        assertEquals(2, list.size());
        assertEquals(n + "-tag", ((List<Map<String, Object>>) list.get(0).get("tags")).get(0).get("tagName"));

        // The update moves mem from h1 to h2 and renames it; the id from the add response selects
        // the row.
        Map<String, Object> updated = new HashMap<>(original(n + "_mem", 2, "h2", tagId));
        updated.put("id", mem.get("id"));
        updated.put("metricName", "renamed");
        data(call(HttpMethod.PUT, META, updated));
        Map<String, Object> detail = data(call(HttpMethod.GET, META + "/{id}", null, mem.get("id")));
        assertEquals("renamed", detail.get("metricName"));
        assertEquals("h2", ((List<Map<String, Object>>) detail.get("targetList")).get(0).get("targetName"));

        // the dictionary hash, also as updateRedis rewrites it
        assertEquals("renamed", redis.opsForHash().get(model + "_" + n + "_mem", "metric_name"));
        // updateRedis answers a count; it is at least 2 because this test's two metrics are
        // included.
        assertTrue(((Number) data(call(HttpMethod.GET, META + "/updateRedis", null))).intValue() >= 2);
        // target_list holds the target names as a JSON array, here only h2 after the update.
        assertEquals("[\"h2\"]", redis.opsForHash().get(model + "_" + n + "_mem", "target_list"));
        assertEquals("1", redis.opsForHash().get(model + "_" + n + "_cpu", "scope"));

        // An unused metric deletes without blocking rules, so the answer is an empty list.
        assertEquals(Collections.emptyList(), data(call(HttpMethod.DELETE, META + "/{id}", null, cpu.get("id"))));
        // Deletion is soft: the row stays with is_deleted 1, while its Redis hash is removed.
        assertEquals(1, number("SELECT is_deleted FROM tbl_monitor_metric_metadata WHERE id = ?", cpu.get("id")));
        assertFalse(redis.hasKey(model + "_" + n + "_cpu"));
        // The algorithm list the service offers has five entries.
        assertEquals(5, ((List<?>) data(call(HttpMethod.GET, META + "/algorithm", null))).size());
    }

    @Test
    void derivedMetricsLinkTheirSourcesAndBlockDeletion() {
        Map<String, Object> cpu = add(original(n + "_cpu", 1, null, null));
        // Type 2 over one source, taking max over 5m windows.
        Map<String, Object> avg = add(derived(n + "_max5", 2, null, cpu));
        // The derived key is built as source code + "_max_" + 300.
        assertEquals(n + "_cpu_max_300", db().queryForObject("SELECT metric_key FROM tbl_monitor_metric_metadata WHERE id = ?",
            String.class, avg.get("id")));
        assertEquals(1, number("SELECT COUNT(*) FROM tbl_monitor_metric_relation WHERE derivative_metric_id = ? AND original_metric_id = ?",
            avg.get("id"), cpu.get("id")));

        // the source is used by a derived metric; the derived one by a rule
        assertEquals("1030004", call(HttpMethod.DELETE, META + "/{id}", null, cpu.get("id")).get("error_code"));
        // A rule on the derived metric, with the prefix as its description so the answer can be
        // matched.
        db().update("INSERT INTO tbl_monitor_rule (account_id, monitor_strategy_id, metric_id, description, rule_type, is_deleted) "
            + "VALUES (110, 0, ?, ?, 1, 0)", avg.get("id"), n);
        // A metric used by a rule is not deleted; the answer lists the blocking rules and
        // is_deleted stays 0.
        List<Map<String, Object>> rules = data(call(HttpMethod.DELETE, META + "/{id}", null, avg.get("id")));
        assertEquals(n, rules.get(0).get("description"));
        assertEquals(0, number("SELECT is_deleted FROM tbl_monitor_metric_metadata WHERE id = ?", avg.get("id")));

        // a compound metric over target-scoped sources (mem on h1 and h2, disk on h2) keeps the targets they share
        Map<String, Object> mem = new HashMap<>(original(n + "_mem", 2, "h1", null));
        // mem is on h1 and h2, disk only on h2, so the shared set is {h2}.
        mem.put("targetList", List.of(Map.of("targetId", "h1-ci", "targetName", "h1"), Map.of("targetId", "h2-ci", "targetName", "h2")));
        Map<String, Object> ratio = add(derived(n + "_ratio", 3, "A/B", add(mem), add(original(n + "_disk", 2, "h2", null))));
        assertEquals(List.of("h2"), db().queryForList("SELECT target_name FROM tbl_monitor_target_metric WHERE metric_id = ?", String.class, ratio.get("id")));
    }

    @Test
    void flinkComputeTypeWritesFollowsAndRemovesFlinkConfiguration() {
        // getUltimateTargetObject unwraps any Spring proxy so the field is set on the real service
        // object.
        Object target = AopTestUtils.getUltimateTargetObject(metadataService);
        ReflectionTestUtils.setField(target, "derivedMetricComputeType", "FLINK");
        try {
            Map<String, Object> cpu = add(original(n + "_cpu", 2, "h1", null));
            Map<String, Object> mem = add(original(n + "_mem", 1, null, null));
            add(derived(n + "_delta", 4, null, cpu));
            Map<String, Object> ratio = add(derived(n + "_ratio", 3, "A/B", cpu, mem));
            String taskId = model + "_" + n + "_ratio";
            // Both source columns carry max##<ratio code>##<model>##300, and A/B is stored as
            // t1/t2.
            assertEquals("max##" + n + "_ratio##" + model + "##300,max##" + n + "_ratio##" + model + "##300,t1/t2",
                db().queryForObject("SELECT CONCAT(t1, ',', t2, ',', calculation_formula) FROM tbl_monitor_flink_calculation_config "
                    + "WHERE task_id = ?", String.class, taskId));
            // The compound metric is expected to have two job relations.
            assertEquals(2, number("SELECT COUNT(*) FROM tbl_monitor_metric_job_relation WHERE metric_id = ?", ratio.get("id")));

            // the source moves to another target: the derived metrics (delta and compound) follow
            Map<String, Object> moved = new HashMap<>(original(n + "_cpu", 2, "h2", null));
            moved.put("id", cpu.get("id"));
            data(call(HttpMethod.PUT, META, moved));
            // Both aggregation rows, one each for the delta and the compound metric, now name h2.
            assertEquals(List.of("h2", "h2"), db().queryForList("SELECT target_name FROM tbl_monitor_flink_aggregation_config "
                + "WHERE target_model = ? ORDER BY id", String.class, model));

            data(call(HttpMethod.DELETE, META + "/{id}", null, ratio.get("id")));
            // Deleting the compound metric is expected to leave neither calculation nor
            // aggregation rows for the model.
            assertEquals(0, number("SELECT COUNT(*) FROM tbl_monitor_flink_calculation_config WHERE task_id = ?", taskId));
            assertEquals(0, number("SELECT COUNT(*) FROM tbl_monitor_flink_aggregation_config WHERE target_model = ?", model));
        } finally {
            // Restored in finally because the Spring context, and with it this service, is shared
            // by every test.
            ReflectionTestUtils.setField(target, "derivedMetricComputeType", "SCHEDULED_SQL");
        }
    }

    @Test
    void metricDataChartsDimensionsAndRawPoints() throws Exception {
        // The three series: h1 core 0 has values 11..20, h1 core 1 has 51..60, and h2 without tags
        // has 31..40.
        Map<String, Object> cpu = add(original(n + "_cpu", 1, null, null));
        points("h1", n + "_cpu", "{\"core\":\"0\"}", 10);
        points("h1", n + "_cpu", "{\"core\":\"1\"}", 50);
        points("h2", n + "_cpu", "{}", 30);
        long start = t0 - 3600000L;
        // The query covers the last hour for h1 only; endTime lies a second past t0 so every point
        // falls inside.
        Map<String, Object> query = new HashMap<>(Map.of("metricId", cpu.get("id"), "modelId", model, "metricKey", n + "_cpu",
            "targetName", "h1", "startTime", start, "endTime", t0 + 1000, "metricGraphType", "STATIC_THRESHOLD"));

        Map<String, Object> graph = data(call(HttpMethod.POST, META + "/metricGraph", query));
        // 20 points are h1's two tag sets of ten each; the max of 60 is core 1's oldest point.
        assertEquals(20, ((List<?>) graph.get("result")).size());
        assertEquals(60.0, ((Map<?, ?>) graph.get("metricStatistical")).get("max"));

        query.put("dimensionConfig", Map.of("dimensionConditions", List.of(Map.of("key", "core", "values", "1"))));
        List<Map<String, Object>> trend = (List<Map<String, Object>>) add(META + "/metricTrend", query).get("result");
        // With core = 1 the first two values are 60 and 59, the points at t0 - 10m and t0 - 9m, so
        // the trend starts with the oldest point.
        assertEquals(List.of(60.0, 59.0), trend.subList(0, 2).stream().map(p -> p.get("currentValue")).collect(Collectors.toList()));

        query.remove("dimensionConfig");
        List<Map<String, Object>> series = (List<Map<String, Object>>) add(META + "/dimensionMetricGraph", query)
            .get("dimensionMetricGraphs");
        // Without a filter, h1 splits into one series per tag set: core 0 and core 1.
        assertEquals(2, series.size());
        Map<String, List<Map<String, Object>>> values = data(call(HttpMethod.POST, META + "/dimensionValuesList", query));
        // core has the two values 0 and 1.
        assertEquals(2, values.get("core").size());
        // aggType folds h1's two tag sets into one series: 1 sums them (80 at most), 3 takes the larger (60 at most)
        query.put("dimensionConfig", Map.of("dimensionConditions", List.of(Map.of("key", "core", "compare", "NOT_EQUALS", "values", "9"))));
        // At i minutes back the two series hold 10 + i and 50 + i, so the sum is 60 + 2i, at most
        // 80 for i = 10, and the larger is at most 60.
        for (int[] agg : new int[][] {{1, 80}, {3, 60}}) {
            query.put("aggType", agg[0]);
            List<Map<String, Object>> folded = (List<Map<String, Object>>) add(META + "/dimensionMetricGraph", query).get("dimensionMetricGraphs");
            assertEquals((double) agg[1], ((Map<?, ?>) folded.get(0).get("metricStatistical")).get("max"));
        }
        query.remove("aggType");
        query.remove("dimensionConfig");

        List<Map<String, Object>> summary = data(call(HttpMethod.GET, META + "/summary?modelId={m}", null, model));
        // Only core is listed, because h2's points carry empty tags.
        assertEquals(List.of("core"), ((Map<?, ?>) summary.get(0).get("dimensionConfig")).get("dimensions"));

        List<?> raw = data(call(HttpMethod.GET, "/api/v1/original?offSet=-3600&modelId={m}&targetNames=h1,h2", null, model));
        // The last 3600 seconds hold h1's 20 points plus h2's 10.
        assertEquals(30, raw.size());
        // Without offSet the request is refused with error code 1000000.
        assertEquals("1000000", call(HttpMethod.GET, "/api/v1/original?modelId={m}&targetNames=h1", null, model).get("error_code"));
    }

    @Test
    void monthOnMonthAndAlgorithmGraphs() throws Exception {
        Map<String, Object> cpu = add(original(n + "_cpu", 1, null, null));
        points("h1", n + "_cpu", "{\"core\":\"0\"}", 10);
        // The query covers ten minutes back, the span of the ten points 11..20.
        Map<String, Object> query = new HashMap<>(Map.of("metricId", cpu.get("id"), "modelId", model, "metricKey", n + "_cpu",
            "targetName", "h1", "startTime", t0 - 600000L, "endTime", t0 + 1000, "metricGraphType", "MONTH_ON_MONTH",
            "metricComparionCondition", Map.of("compareType", "VALUE", "agg", "AVG", "timeWindow", "5m", "offsetTime", "5m")));
        // 5-minute windows ending at t0: avg of 11..14 now, of 15..19 five minutes before
        Map<String, Object> monthOnMonth = add(META + "/metricGraph", query);
        List<Map<String, Object>> windows = (List<Map<String, Object>>) monthOnMonth.get("result");
        Map<String, Object> last = windows.get(windows.size() - 1);
        // (11 + 12 + 13 + 14) / 4 = 12.5 and (15 + 16 + 17 + 18 + 19) / 5 = 17, and 12.5 - 17
        // gives the -4.5 difference.
        assertEquals(List.of(12.5, 17.0, -4.5), List.of(last.get("currentValue"), last.get("previousValue"), last.get("diffValue")));
        // current is the newest window's value
        assertEquals(12.5, ((Map<?, ?>) monthOnMonth.get("metricStatistical")).get("current"));

        // ALGORITHM: DOIA's synchronous call over the data source named by the system-init record
        db().update("INSERT INTO tbl_monitor_system_init (type, belong, template, status, result) VALUES ('DATASTORE', 'METRIC', ?, 1, '{\"id\":\"1\"}')", n);
        // Clears that Redis key so the lookup is not answered by a value already stored there.
        redis.delete("domm_doia_dataSourceId");
        query.put("metricGraphType", "ALGORITHM");
        // The algorithm graph asks for the full hour instead of the ten minutes used above.
        query.put("startTime", t0 - 3600000L);
        query.put("metricAlgorithmCondition", Map.of("algorithmEnglishName", "Dynamic Baseline Forecast", "algorithmScene", "forecasting",
            "algorithmPrimaryId", "132053188869500034", "compareRule", "LTE", "parametersJson", "[{\"name\":\"training_days\",\"value\":\"14d\"}]"));
        // The points are sorted by time before comparing, so the order of the answer does not
        // matter; expected are t0 - 8m through t0 - 1m with values 18 down to 11.
        List<Map<String, Object>> points = (List<Map<String, Object>>) add(META + "/metricGraph", query).get("result");
        // each point with a band (DOIA's needs two points before it: from t0 - 8m on) with its value, 18 down to 11; LTE
        // marks a value on or under the lower bound: 18 is on its band's 19.5 - 3 * 0.5, the later ones are above theirs
        assertEquals(IntStream.rangeClosed(1, 8).mapToObj(i -> List.<Object>of(t0 - (9 - i) * 60000L, 19.0 - i, i == 1 ? 1 : 0))
                .collect(Collectors.toList()),
            points.stream().map(p -> List.of(((Number) p.get("time")).longValue(), p.get("currentValue"), p.get("anomaly")))
                .sorted(Comparator.comparing(p -> (Long) p.get(0))).collect(Collectors.toList()));
    }

    @Test
    void trendOfAnAlgorithmRuleCarriesItsThresholds() throws Exception {
        // The points carry empty tags {}, which is why "{}" appears in the task id below.
        Map<String, Object> cpu = add(original(n + "_cpu", 1, null, null));
        points("h1", n + "_cpu", "{}", 10);
        // The strategy gets the model as model_id so cleanUp removes it; the rule below picks up
        // its id by a SELECT.
        db().update("INSERT INTO tbl_monitor_strategy (account_id, name, model_id, strategy_scope, priority, status, is_deleted) "
            + "VALUES (110, ?, ?, 1, 1, 1, 0)", n, model);
        // rule_type 3 with an algorithm condition whose primary id p1 and GT comparison are what
        // the trend is expected to report.
        db().update("INSERT INTO tbl_monitor_rule (account_id, monitor_strategy_id, metric_id, rule_type, `condition`, is_deleted) "
            + "SELECT 110, id, ?, 3, ?, 0 FROM tbl_monitor_strategy WHERE model_id = ?", cpu.get("id"),
            "{\"algorithmEnglishName\":\"Dynamic Baseline Forecast\",\"algorithmScene\":\"forecasting\",\"algorithmPrimaryId\":\"p1\","
                + "\"interfaceType\":0,\"compareRule\":\"GT\"}", model);
        // The expected task id is the MD5 hex of model, code, target, tags and primary id joined
        // by underscores.
        String taskId = DigestUtils.md5Hex(model + "_" + n + "_cpu_h1_{}_p1");
        // At t1 the point's value is 11; at t5 it is 15.
        long t1 = t0 - 60000L;
        long t5 = t0 - 300000L;
        // Two forecast results: upper bound 15 at t1 and 12 at t5, both with lower 5 and baseline
        // 10.
        ch("INSERT INTO cw.doia_algorithm_result (model_id,task_id,data_time,data_json,data_version,algorithm_result_time,status,"
            + "algorithm_result_type,forecast_code,scene) VALUES "
            + String.format("('%s','%s',%d,'{\"forecast_timestamp\":%d.0,\"forecast_upper\":15.0,\"forecast_lower\":5.0,\"forecast_baseline\":10.0}',1,%d,1,'baselinelist','FORECAST','forecasting'),",
                model, taskId, t1, t1, t1)
            + String.format("('%s','%s',%d,'{\"forecast_timestamp\":%d.0,\"forecast_upper\":12.0,\"forecast_lower\":5.0,\"forecast_baseline\":10.0}',1,%d,1,'baselinelist','FORECAST','forecasting')",
                model, taskId, t5, t5, t5));
        Map<String, Object> query = Map.of("metricId", cpu.get("id"), "modelId", model, "metricKey", n + "_cpu", "targetName", "h1",
            "startTime", t0 - 3600000L, "endTime", t0 + 1000);
        Map<String, Object> trend = data(call(HttpMethod.POST, META + "/metricTrend", query));
        // toMap fails on two points with the same time, so each minute must appear once.
        Map<Object, Map<String, Object>> byTime = ((List<Map<String, Object>>) trend.get("result")).stream()
            .collect(Collectors.toMap(p -> ((Number) p.get("time")).longValue(), p -> p));
        // 11 is under its upper bound 15, 15 over its 12; a point without a result has no bounds
        assertEquals(List.of(15.0, 0), List.of(byTime.get(t1).get("up"), byTime.get(t1).get("anomaly")));
        // 15 is over its upper bound of 12, so GT marks it as an anomaly.
        assertEquals(List.of(12.0, 1), List.of(byTime.get(t5).get("up"), byTime.get(t5).get("anomaly")));
        // t0 - 2m has no stored result, so it gets no upper bound.
        assertNull(byTime.get(t0 - 120000L).get("up"));
        // The trend also returns the rule's algorithm condition.
        assertEquals("Dynamic Baseline Forecast", ((Map<?, ?>) trend.get("monitorCondition")).get("algorithmEnglishName"));
    }
}
